package dev.rallavia.importer

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContentResolver

/**
 * The device's part that Robolectric leaves out: Android hands ContentResolver's SQL-style query to a
 * provider in its Bundle form, which a DocumentsProvider serves; Robolectric calls the provider's
 * SQL-style query, which DocumentsProvider refuses.
 */
@Implements(ContentResolver::class)
class DocumentQueryHost : ShadowContentResolver() {
    @Implementation
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder) ?: Bundle(), null)
}

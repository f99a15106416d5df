package dev.rallavia

import android.app.Application
import android.content.Context
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.lang.reflect.Modifier

// The resource table needs no app wiring: a plain Application keeps this test apart from it.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourceTableTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** Every id in the hand-written dev.rallavia.R must name the same resource in the packaged table. */
    @Test
    fun handWrittenIdsMatchThePackagedResourceTable() {
        val res = context.resources
        for (type in R::class.java.declaredClasses) {
            for (f in type.declaredFields) {
                if (!Modifier.isStatic(f.modifiers) || f.type != Int::class.javaPrimitiveType) continue
                val id = f.getInt(null)
                val name = if (type.simpleName == "style") f.name.replace('_', '.') else f.name
                val expected = "dev.rallavia:${type.simpleName}/$name"
                assertEquals("id 0x${Integer.toHexString(id)}", expected, res.getResourceName(id))
                assertEquals(expected, id, res.getIdentifier(name, type.simpleName, context.packageName))
            }
        }
        assertEquals("RallaVia", context.getString(R.string.app_name))
        assertNotNull(context.getDrawable(R.drawable.ic_launcher_foreground))
        assertNotNull(context.getDrawable(R.mipmap.ic_launcher))
    }

    /** The manifest's FileProvider reads @xml/file_paths, where shared rehearsal mixes live. */
    @Test
    fun fileProviderSharesTheCache() {
        val file = File(context.cacheDir, "mix.wav").apply { writeText("x") }
        val uri = FileProvider.getUriForFile(context, "dev.rallavia.fileprovider", file)
        assertEquals("content://dev.rallavia.fileprovider/cache/mix.wav", uri.toString())
    }
}

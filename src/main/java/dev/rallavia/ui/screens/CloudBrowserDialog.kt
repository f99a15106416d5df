package dev.rallavia.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import dev.rallavia.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private data class CloudEntry(val documentId: String, val name: String, val mimeType: String) {
    val isFolder get() = mimeType == DocumentsContract.Document.MIME_TYPE_DIR
    val isArchive get() = name.endsWith(".zip", ignoreCase = true) || mimeType == "application/zip"
}

/**
 * Browses a document tree that the user linked once (the permission is kept and the tree
 * remembered) and imports the chosen files: one ZIP through onImportZip, or audio files through
 * onImportFiles.
 */
@Composable
fun CloudBrowserDialog(
    onDismiss: () -> Unit,
    onImportZip: (Uri) -> Unit,
    onImportFiles: (List<Uri>) -> Unit
) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("cloud_folder", Context.MODE_PRIVATE) }
    var tree by remember { mutableStateOf(prefs.getString(KEY_TREE, null)?.let(Uri::parse)) }
    // The folders from the tree's root down to the one shown
    var path by remember(tree) {
        mutableStateOf(listOfNotNull(tree?.let { CloudPathNode(DocumentsContract.getTreeDocumentId(it), "/") }))
    }
    var selected by remember(tree, path) { mutableStateOf(setOf<String>()) }
    var refresh by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    val chooser = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            runCatching {
                context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            prefs.edit { putString(KEY_TREE, uri.toString()) }
            tree = uri
        }
    }
    val entries by produceState(emptyList<CloudEntry>(), tree, path, refresh) {
        val root = tree ?: return@produceState
        val folder = path.lastOrNull() ?: return@produceState
        value = withContext(Dispatchers.IO) {
            runCatching { listChildren(context, root, folder.documentId) }
                .onFailure { error = it.message }.getOrDefault(emptyList())
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.cloud_folder_title)) },
        text = {
            Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState())) {
                Text(stringResource(R.string.cloud_folder_explanation), style = MaterialTheme.typography.bodySmall)
                Row {
                    TextButton(onClick = { chooser.launch(null) }) {
                        Text(stringResource(if (tree == null) R.string.cloud_choose_folder else R.string.cloud_change_folder))
                    }
                    if (tree != null) {
                        TextButton(onClick = {
                            prefs.edit { remove(KEY_TREE) }
                            tree = null
                        }) { Text(stringResource(R.string.cloud_unlink)) }
                    }
                }
                if (tree == null) return@Column
                Text(path.drop(1).joinToString(" / ", prefix = "/ ") { it.name }, fontWeight = FontWeight.SemiBold)
                Row {
                    TextButton(onClick = { path = path.dropLast(1) }, enabled = path.size > 1) { Text(stringResource(R.string.cloud_back)) }
                    TextButton(onClick = { refresh++ }) { Text(stringResource(R.string.cloud_refresh)) }
                    TextButton(onClick = { selected = entries.filterNot { it.isFolder }.map { it.documentId }.toSet() }) {
                        Text(stringResource(R.string.cloud_select_all))
                    }
                }
                if (entries.isEmpty()) Text(stringResource(R.string.cloud_empty))
                entries.forEach { entry ->
                    if (entry.isFolder) {
                        Text(
                            "${entry.name}/",
                            Modifier.fillMaxWidth().clickable { path = path + CloudPathNode(entry.documentId, entry.name) }.padding(vertical = 12.dp),
                            fontWeight = FontWeight.SemiBold
                        )
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(entry.documentId in selected, { on ->
                                selected = if (on) selected + entry.documentId else selected - entry.documentId
                            })
                            Text(entry.name)
                        }
                    }
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = selected.isNotEmpty(),
                onClick = {
                    val root = tree ?: return@TextButton
                    val chosen = entries.filter { it.documentId in selected }
                    val uris = chosen.map { DocumentsContract.buildDocumentUriUsingTree(root, it.documentId) }
                    val archives = chosen.count { it.isArchive }
                    when {
                        archives == 0 -> onImportFiles(uris)
                        archives == 1 && chosen.size == 1 -> onImportZip(uris.single())
                        else -> {
                            error = context.getString(R.string.cloud_archive_mix_error)
                            return@TextButton
                        }
                    }
                    onDismiss()
                }
            ) { Text(stringResource(R.string.cloud_download_import)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) } }
    )
}

private fun listChildren(context: Context, tree: Uri, documentId: String): List<CloudEntry> {
    val columns = arrayOf(
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE
    )
    val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, documentId)
    return context.contentResolver.query(children, columns, null, null)?.use { cursor ->
        generateSequence { if (cursor.moveToNext()) CloudEntry(cursor.getString(0), cursor.getString(1), cursor.getString(2)) else null }
            .toList()
    }.orEmpty().sortedWith(compareBy({ !it.isFolder }, { it.name.lowercase() }))
}

private const val KEY_TREE = "tree_uri"

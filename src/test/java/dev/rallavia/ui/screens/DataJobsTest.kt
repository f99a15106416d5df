/*
 * UI tests built on UiJobRig: they launch the main screen, tap controls by their text and answer
 * each document picker with a Uri, as a document provider would. A backup is written as a zip into
 * a picker folder and restores a deleted song. A guide pack with two cues is installed and then
 * removed, and an installed guide sample lets advanced reanalysis write the song's guide file. A
 * stage pack is exported to a document, imported and opened as a new song. Each step waits on app
 * state or on nodes appearing.
 */
package dev.rallavia.ui.screens

import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import dev.rallavia.R
import dev.rallavia.guideCueWav
import dev.rallavia.onIo
import dev.rallavia.ui.MainScreen
import dev.rallavia.waitFor
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Backup, guide pack and stage pack, from the start: each picker is answered as the host would. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DataJobsTest : UiJobRig() {
    @Test
    fun backupIsWrittenToTheFolderAndRestoresADeletedSong() {
        val folder = pickerFolder("backups", "test.backup")
        launch(MainScreen.SETTINGS)
        click(text(R.string.backup_create_button))
        // A tree Uri answers the folder picker for the backup.
        answerPicker(DocumentsContract.buildTreeDocumentUri("test.backup", "root"))
        waitFor { compose.onAllNodesWithText("Copia de seguridad").fetchSemanticsNodes().isNotEmpty() }
        click("OK")
        // The written backup must be the only zip in the folder, and single throws on none or
        // several.
        val backup = folder.listFiles()!!.single { it.extension == "zip" }

        runBlocking { app.repository.deleteSong(song) }
        click(text(R.string.backup_restore_button))
        // Restore is answered with a document Uri whose id is root/ followed by the backup's file
        // name.
        answerPicker(DocumentsContract.buildDocumentUri("test.backup", "root/${backup.name}"))
        waitFor { runBlocking { app.repository.getSong(song.id) } != null }
    }

    @Test
    fun guidePackIsInstalledAndRemoved() {
        val pack = File(app.cacheDir, "guia.zip")
        ZipOutputStream(pack.outputStream()).use { out ->
            listOf("es/verso.wav", "es/coro.wav").forEach { out.putNextEntry(ZipEntry(it)); out.write(guideCueWav()) }
        }
        launch(MainScreen.SETTINGS)
        click(text(R.string.guide_pack_install))
        answerPicker(Uri.fromFile(pack))
        waitFor { app.guidePacks.listSamples().size == 2 }
        waitFor { compose.onAllNodesWithText(text(R.string.guide_pack_replace)).fetchSemanticsNodes().isNotEmpty() }
        // Several Remove buttons can be on screen; the one with a guide_pack_replace sibling
        // belongs to the guide pack row.
        compose.onNode(hasText(text(R.string.remove)) and hasAnySibling(hasText(text(R.string.guide_pack_replace))))
            .performSemanticsAction(SemanticsActions.OnClick)
        waitFor { app.guidePacks.listSamples().isEmpty() }
    }

    @Test
    fun advancedReanalysisWritesTheSongsGuide() {
        val pack = File(app.cacheDir, "guide.zip")
        // A single sample, en/fullsong.wav, is installed directly rather than through the UI.
        ZipOutputStream(pack.outputStream()).use { out -> out.putNextEntry(ZipEntry("en/fullsong.wav")); out.write(guideCueWav()) }
        app.onIo { guidePacks.installZip(Uri.fromFile(pack)) }
        launch()
        click(text(R.string.load))
        waitFor { app.audio.state.value.song?.id == song.id }
        click(text(MainScreen.ADVANCED.labelRes))
        click("Herramientas")
        waitFor { compose.onAllNodesWithText("Generar cues nativos por voz").fetchSemanticsNodes().isNotEmpty() }
        click("Generar cues nativos por voz")
        // The test ends once the song's guide file exists.
        waitFor { app.nativeGuideReanalyzer.guideFile(song.id).isFile }
    }

    @Test
    fun stagePackIsExportedThenImportedAndOpened() {
        val folder = pickerFolder("packs", "test.packs")
        // the document the picker's provider creates for the export
        File(folder, "himno.rvpack").createNewFile()
        val pack = DocumentsContract.buildDocumentUri("test.packs", "root/himno.rvpack")
        launch()
        click("Exportar stage pack")
        answerPicker(pack)
        waitFor { compose.onAllNodesWithText("Stage pack exportado").fetchSemanticsNodes().isNotEmpty() }
        click("OK")

        click("Importar stage pack")
        // Import is answered with the same document just exported.
        answerPicker(pack)
        waitFor { compose.onAllNodesWithText("Abrir").fetchSemanticsNodes().isNotEmpty() }
        click("Abrir")
        // The opened song must have a new id but the exported title, Himno.
        waitFor { app.audio.state.value.song.let { it != null && it.id != song.id && it.title == "Himno" } }
    }

}

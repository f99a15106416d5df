/*
 * Launches each main screen with a song in the library and checks, through UiJobRig, that its main
 * control reaches the app component behind it. The screens covered are library delete, setlists
 * and shows, live playback, the section editor, the mixer, pads, output device selection, remote
 * pairing, cloud folder import, automation and timecode. loadFromLibrary and openAdvanced load the
 * song before the screens that act on it. Pickers are answered with Uris built on test
 * authorities, and Robolectric shadows supply a USB audio device and the log that shows background
 * work finishing. Each assertion polls app state.
 */
package dev.rallavia.ui.screens

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.provider.DocumentsContract
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import dev.rallavia.R
import dev.rallavia.pad.PadKey
import dev.rallavia.waitFor
import dev.rallavia.ui.MainScreen
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.AudioProfileBuilder
import org.robolectric.shadows.ShadowLog

/** Each screen from the start, with a song in the library: its main action reaches the class behind it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreensTest : UiJobRig() {
    /**
     * Waits until the player holds the library song, so the steps that follow act on it.
     */
    private fun loadFromLibrary() {
        click(text(R.string.load))
        waitFor { app.audio.state.value.song?.id == song.id }
    }

    /**
     * tab is the visible text of the advanced tab to open once the song is loaded.
     */
    private fun openAdvanced(tab: String) {
        loadFromLibrary()
        click(text(MainScreen.ADVANCED.labelRes))
        click(tab)
    }

    @Test
    fun libraryDeleteRemovesTheSong() {
        launch()
        click(text(R.string.delete))
        // The last "Eliminar" node is taken as the confirming button.
        compose.onAllNodesWithText("Eliminar").onLast().performClick()
        waitFor { runBlocking { app.repository.getSong(song.id) } == null }
    }

    @Test
    fun setlistsCreateAddAndGoLiveAndShowsAreCreated() {
        launch()
        open(MainScreen.SETLISTS)
        click(text(R.string.new_setlist))
        compose.onNode(hasText(text(R.string.setlist_name))).performTextInput("Domingo")
        click(text(R.string.create))
        waitFor { compose.onAllNodesWithText(text(R.string.setlist_add_more)).fetchSemanticsNodes().isNotEmpty() }
        click(text(R.string.setlist_add_more))
        // onNode expects exactly one toggleable node here, the song's checkbox, and fails if there
        // are more.
        compose.onNode(isToggleable()).performClick()
        // The confirming button shares the setlist_add_more text, so the last match is taken.
        compose.onAllNodesWithText(text(R.string.setlist_add_more)).onLast().performClick()
        // "1. Himno" shows the song as the first entry of the setlist.
        waitFor { compose.onAllNodesWithText("1. Himno").fetchSemanticsNodes().isNotEmpty() }
        click(text(R.string.setlist_live_start))
        waitFor { app.audio.state.value.song?.id == song.id }

        open(MainScreen.SETLISTS)
        click("Shows")
        click("Nuevo show")
        compose.onNode(hasText("Nombre del show")).performTextInput("Gira")
        click(text(R.string.create))
        waitFor { app.shows.shows.value.any { it.name == "Gira" } }
    }

    @Test
    fun liveWorkspacePlaysTheLoadedSong() {
        launch()
        loadFromLibrary()
        click(text(R.string.workspace_play))
        // Either playing or counting in counts as started.
        waitFor { app.audio.state.value.isPlaying || app.audio.state.value.isCountingIn }
        // the first play is recorded in the background: let it land before the test's database closes
        waitFor { runBlocking { app.repository.getSong(song.id) }?.playCount == 1 }
    }

    @Test
    fun sectionEditorSavesASection() {
        launch()
        openAdvanced("Herramientas")
        click("Editar Módulos y Secciones")
        click(text(R.string.add_section_here))
        click(text(R.string.section_chorus))
        click(text(R.string.save_changes))
        waitFor { app.audio.state.value.sections.any { it.name == text(R.string.section_chorus) } }
    }

    @Test
    fun mixerMuteReachesThePlayer() {
        launch()
        loadFromLibrary()
        open(MainScreen.MIXER)
        click(text(R.string.mute))
        waitFor { app.audio.state.value.tracks.single().muted }
    }

    @Test
    fun padsImportPlayInAKeyStopAndRemove() {
        val folder = pickerFolder("picked", "test.pads")
        // The library stem is copied into the picker folder as pad.wav, and the pad is then
        // expected to be named after the file without its extension.
        File(app.filesDir, "library/${song.id}/files/stem.wav").copyTo(File(folder, "pad.wav"))
        launch()
        open(MainScreen.PADS)
        // The import button's label ends with the key, (C).
        click("${text(R.string.import_files)} (C)")
        answerPicker(DocumentsContract.buildDocumentUri("test.pads", "root/pad.wav"))
        compose.waitUntil(10_000) { app.padLibrary.snapshot().slots.size == 1 }
        val pad = app.padLibrary.snapshot().slots.single()
        assertEquals("pad", pad.name)
        // Tapping the D key label must select D for the pad and start one voice; performScrollTo
        // brings the label on screen first.
        compose.onAllNodesWithText(PadKey.D.displayLabel).onLast().performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(10_000) { app.pads.state.value.selectedKeyByPadId[pad.id] == PadKey.D }
        waitFor { app.pads.state.value.activeVoices == 1 }
        click(text(R.string.stop_all))
        waitFor { app.pads.state.value.activeVoices == 0 }
        compose.onAllNodesWithText(text(R.string.remove)).onLast().performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        waitFor { app.padLibrary.snapshot().slots.isEmpty() }
    }

    @Test
    fun settingsSelectsTheUsbInterfaceWithAllItsChannels() {
        // The device has one profile: 48 kHz 16-bit PCM, a 7.1 channel mask and the channel index
        // mask 0xFF, which has eight bits set. The settings are expected to report this as 8
        // output channels.
        val usb = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).setProfiles(
            listOf(
                AudioProfileBuilder.newBuilder().setFormat(AudioFormat.ENCODING_PCM_16BIT).setSamplingRates(intArrayOf(48_000))
                    .setChannelMasks(intArrayOf(AudioFormat.CHANNEL_OUT_7POINT1_SURROUND)).setChannelIndexMasks(intArrayOf(0xFF)).build()
            )
        ).build()
        shadowOf(app.getSystemService(AudioManager::class.java)).addOutputDevice(usb, true)
        launch()
        open(MainScreen.SETTINGS)
        // The last Select button is expected to be the added USB device's row.
        compose.onAllNodesWithText(text(R.string.select)).onLast().performScrollTo().performClick()
        waitFor { app.audio.state.value.selectedOutputDeviceId == usb.id }
        assertEquals(8, app.audio.state.value.outputChannelCount)
    }

    @Test
    fun remotePanelStartsTheHostAndItsClientPairsOverLoopback() {
        launch()
        open(MainScreen.SETTINGS)
        click("Habilitar servidor local")
        waitFor { app.remoteHost.state.value.running && app.remoteHost.state.value.pairingCode.isNotBlank() }
        val host = app.remoteHost.state.value
        // Matched as a substring because the pairing code is shown inside longer text.
        waitFor { compose.onAllNodesWithText(host.pairingCode, substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Points the app's own client at its host, using the loopback address and the port the
        // host reports.
        compose.onNode(hasText("Endpoint de pareo local")).performScrollTo().performTextInput("127.0.0.1:${host.port}")
        compose.onNode(hasText("Código de pareo")).performScrollTo().performTextInput(host.pairingCode)
        click("PAIR")
        waitFor { app.remoteClient.state.value.connected }
    }

    @Test
    fun cloudFolderImportsTheChosenFile() {
        val folder = pickerFolder("cloud", "test.cloud")
        File(app.filesDir, "library/${song.id}/files/stem.wav").copyTo(File(folder, "tema.wav"))
        // The folder linked on an earlier visit
        app.getSharedPreferences("cloud_folder", Context.MODE_PRIVATE).edit()
            .putString("tree_uri", DocumentsContract.buildTreeDocumentUri("test.cloud", "root").toString()).commit()
        launch()
        click(text(R.string.cloud_folder_button))
        waitFor { compose.onAllNodesWithText("tema.wav").fetchSemanticsNodes().isNotEmpty() }
        // The checkbox is found by its sibling showing the file name.
        compose.onNode(isToggleable() and hasAnySibling(hasText("tema.wav"))).performClick()
        click(text(R.string.cloud_download_import))
        // Two songs means the test song plus the imported one.
        compose.waitUntil(15_000) { runBlocking { app.repository.observeSongs().first() }.size == 2 }
        // every import schedules an enrichment: let it finish before the test's database closes
        waitFor { ShadowLog.getLogs().any { it.msg.contains("BACKGROUND_COMPLETE") || it.msg.contains("BACKGROUND_FAILED") } }
    }

    @Test
    fun automationEventIsAddedToTheSongsProgram() {
        launch()
        openAdvanced("Automatización")
        click("Añadir evento")
        click("Guardar")
        waitFor { app.automation.programForSong(song.id).events.size == 1 }
    }

    @Test
    fun timecodeOutputIsSwitchedOnForTheSong() {
        launch()
        openAdvanced("Timecode")
        // The first toggle beside "Salida de timecode" turns the output on, which must show as
        // enabled in the controller's settings.
        compose.onAllNodes(isToggleable() and hasAnySibling(hasText("Salida de timecode"))).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        waitFor { app.timecodeController.state.value.settings.enabled }
    }
}

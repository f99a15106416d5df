package dev.rallavia.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.provider.DocumentsContract
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.rallavia.MainActivity
import dev.rallavia.R
import dev.rallavia.RallaViaApplication
import dev.rallavia.addTestSong
import dev.rallavia.pad.PadKey
import dev.rallavia.resetSettings
import dev.rallavia.waitFor
import dev.rallavia.stubs.LocalFolderDocumentsProvider
import dev.rallavia.ui.MainScreen
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.AudioProfileBuilder
import org.robolectric.shadows.ShadowLog

/** Each screen from the start, with a song in the library: its main action reaches the class behind it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<RallaViaApplication>().also { it.resetSettings() }
    private val song = app.addTestSong("Himno")
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun launch() {
        scenario = ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // The library arrives from Room's own thread
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Himno").fetchSemanticsNodes().isNotEmpty() }
    }

    // lifecycle keeps the first test's Application in a static factory, which would hand every
    // later test's MainActivity a view model over the first test's app
    @Before
    fun forgetEarlierApplication() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    private fun click(label: String) {
        val node = compose.onAllNodesWithText(label).onFirst()
        // Dialogs don't scroll. The click goes in as the node's click action: Robolectric's default
        // small window drops touches aimed below its edge
        runCatching { node.performScrollTo() }
        node.performSemanticsAction(SemanticsActions.OnClick)
    }

    // The bar's item is the lowest selectable node with the screen's label
    private fun open(screen: MainScreen) {
        val node = compose.onAllNodes(hasText(text(screen.labelRes)) and isSelectable()).fetchSemanticsNodes().maxBy { it.boundsInRoot.bottom }
        compose.onNode(SemanticsMatcher("bar item") { it.id == node.id }).performClick()
    }

    private fun loadFromLibrary() {
        click(text(R.string.load))
        waitFor { app.audio.state.value.song?.id == song.id }
    }

    private fun openAdvanced(tab: String) {
        loadFromLibrary()
        click(text(MainScreen.ADVANCED.labelRes))
        click(tab)
    }

    @Test
    fun libraryDeleteRemovesTheSong() {
        launch()
        click(text(R.string.delete))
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
        compose.onNode(isToggleable()).performClick()
        compose.onAllNodesWithText(text(R.string.setlist_add_more)).onLast().performClick()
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
        val folder = File(app.filesDir, "picked").apply { mkdirs() }
        File(app.filesDir, "library/${song.id}/files/stem.wav").copyTo(File(folder, "pad.wav"))
        Robolectric.buildContentProvider(LocalFolderDocumentsProvider::class.java)
            .create(LocalFolderDocumentsProvider.providerInfo("test.pads", folder))
        launch()
        open(MainScreen.PADS)
        click("${text(R.string.import_files)} (C)")
        // The host answers the picker with the file
        scenario.onActivity {
            val shadow = shadowOf(it)
            val request = shadow.nextStartedActivityForResult
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(DocumentsContract.buildDocumentUri("test.pads", "root/pad.wav")))
        }
        compose.waitUntil(10_000) { app.padLibrary.snapshot().slots.size == 1 }
        val pad = app.padLibrary.snapshot().slots.single()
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
        val usb = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).setProfiles(
            listOf(
                AudioProfileBuilder.newBuilder().setFormat(AudioFormat.ENCODING_PCM_16BIT).setSamplingRates(intArrayOf(48_000))
                    .setChannelMasks(intArrayOf(AudioFormat.CHANNEL_OUT_7POINT1_SURROUND)).setChannelIndexMasks(intArrayOf(0xFF)).build()
            )
        ).build()
        shadowOf(app.getSystemService(AudioManager::class.java)).addOutputDevice(usb, true)
        launch()
        open(MainScreen.SETTINGS)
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
        waitFor { compose.onAllNodesWithText(host.pairingCode, substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Endpoint de pareo local")).performScrollTo().performTextInput("127.0.0.1:${host.port}")
        compose.onNode(hasText("Código de pareo")).performScrollTo().performTextInput(host.pairingCode)
        click("PAIR")
        waitFor { app.remoteClient.state.value.connected }
    }

    @Test
    fun cloudFolderImportsTheChosenFile() {
        val folder = File(app.filesDir, "cloud").apply { mkdirs() }
        File(app.filesDir, "library/${song.id}/files/stem.wav").copyTo(File(folder, "tema.wav"))
        Robolectric.buildContentProvider(LocalFolderDocumentsProvider::class.java)
            .create(LocalFolderDocumentsProvider.providerInfo("test.cloud", folder))
        // The folder linked on an earlier visit
        app.getSharedPreferences("cloud_folder", Context.MODE_PRIVATE).edit()
            .putString("tree_uri", DocumentsContract.buildTreeDocumentUri("test.cloud", "root").toString()).commit()
        launch()
        click(text(R.string.cloud_folder_button))
        waitFor { compose.onAllNodesWithText("tema.wav").fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(isToggleable() and hasAnySibling(hasText("tema.wav"))).performClick()
        click(text(R.string.cloud_download_import))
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
        compose.onAllNodes(isToggleable() and hasAnySibling(hasText("Salida de timecode"))).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        waitFor { app.timecodeController.state.value.settings.enabled }
    }
}

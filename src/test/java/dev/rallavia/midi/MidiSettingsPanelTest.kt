/*
 * Drives the settings screen through Compose test APIs against VirtualMidiDevice. The test
 * launches MainActivity, opens Settings, connects both of the device's ports, and checks that the
 * monitor shows an incoming program change. It then uses MIDI learn to bind a note to play/pause
 * and checks that the same note starts the transport. createEmptyComposeRule fits here because
 * ActivityScenario, not the rule, launches the activity.
 */
package dev.rallavia.midi

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.rallavia.MainActivity
import dev.rallavia.R
import dev.rallavia.RallaViaApplication
import dev.rallavia.addTestSong
import dev.rallavia.resetSettings
import dev.rallavia.ui.MainScreen
import dev.rallavia.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MidiSettingsPanelTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<RallaViaApplication>()

    @Test
    fun settingsListTheVirtualDeviceAndConnectBothItsPorts() {
        // Starting from reset settings keeps earlier tests' choices out of what the panel shows.
        app.resetSettings()
        VirtualMidiDevice.install()
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // The Settings label can sit on more than one node, so only selectable ones are kept and
        // the last is clicked.
        compose.onAllNodes(hasText(app.getString(MainScreen.SETTINGS.labelRes)) and isSelectable()).onLast().performClick()
        compose.onNodeWithText(VirtualMidiDevice.NAME).performScrollTo()
        // The first Connect click connects the monitor side. The button at index 0 is then the
        // other port's, and the next click connects sending.
        compose.onAllNodesWithText(app.getString(R.string.midi_connect))[0].performScrollTo().performClick()
        waitFor { app.midiDevices.monitor.value.connectionState == MidiConnectionState.CONNECTED }
        compose.onAllNodesWithText(app.getString(R.string.midi_connect))[0].performScrollTo().performClick()
        waitFor { app.midiDevices.send.value.connectionState == MidiConnectionState.CONNECTED }
        // In MIDI, 0xC0 is a program change whose low nibble 0 is channel 1; the monitor should
        // show it as "Program 5 · CH 1".
        VirtualMidiDevice.sendIn(byteArrayOf(0xC0.toByte(), 5))
        compose.onNodeWithText(app.getString(R.string.midi_monitor_last, "Program 5 · CH 1")).performScrollTo()

        // the panel learns a Note On for play/pause (the first action), and that note then drives the transport
        val song = app.addTestSong("Himno")
        // A loaded song gives play/pause something to start.
        runBlocking { app.audio.loadSong(song.id) }
        // The first Learn button belongs to play/pause, the first action.
        compose.onAllNodesWithText(app.getString(R.string.midi_learn_learn))[0].performScrollTo().performClick()
        // 0x90 is Note On on channel 1, here note 60 at velocity 100. Once it is captured, the
        // panel offers Replace.
        VirtualMidiDevice.sendIn(byteArrayOf(0x90.toByte(), 60, 100))
        waitFor { compose.onAllNodesWithText(app.getString(R.string.midi_learn_replace)).fetchSemanticsNodes().isNotEmpty() }
        // The same note, sent after learning, now fires the mapped action.
        VirtualMidiDevice.sendIn(byteArrayOf(0x90.toByte(), 60, 100))
        // The transport counts as started if it is playing or still counting in.
        waitFor { app.audio.state.value.isPlaying || app.audio.state.value.isCountingIn }
    }
}

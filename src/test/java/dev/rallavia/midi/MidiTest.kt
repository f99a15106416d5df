/*
 * Exercises the MIDI side of RallaViaApplication against VirtualMidiDevice. It covers learning and
 * firing mappings from incoming messages, clock output during playback, timeline program-change
 * cues, and behaviour when no MIDI service exists. connectReceive and connectSend open the
 * device's single input or output port and block until the manager reports CONNECTED.
 */
package dev.rallavia.midi

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import dev.rallavia.RallaViaApplication
import dev.rallavia.automation.loadShowSong
import dev.rallavia.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
class MidiTest {
    /**
     * The lazy app installs the virtual device, clears its received log and refreshes the device
     * list on first use. The last test runs with a plain Application and never touches app, so it
     * never asks for RallaViaApplication.
     */
    private val app by lazy {
        ApplicationProvider.getApplicationContext<RallaViaApplication>().also {
            // The host's part, as the start does it: the MIDI service with its virtual device.
            VirtualMidiDevice.install()
            VirtualMidiDevice.clearReceived()
            it.midiDevices.refresh()
        }
    }

    /**
     * single fails the test if the virtual device is missing or listed more than once.
     */
    private fun virtualDevice() = app.midiDevices.devices.value.single { it.name == VirtualMidiDevice.NAME }

    private fun connectReceive() {
        // The device's receive port becomes the app's input, so messages the device emits reach
        // the monitor.
        app.midiDevices.connectInput(virtualDevice(), virtualDevice().receivePorts.single().number)
        waitFor { app.midiDevices.monitor.value.connectionState == MidiConnectionState.CONNECTED }
    }

    private fun connectSend() {
        app.midiDevices.connectOutput(virtualDevice(), virtualDevice().sendPorts.single().number)
        waitFor { app.midiDevices.send.value.connectionState == MidiConnectionState.CONNECTED }
    }

    /**
     * Counts received messages whose first byte is the given status.
     */
    private fun received(status: Int) = VirtualMidiDevice.received().count { it[0] == status.toByte() }

    @Test
    fun learnedNoteOnTogglesTheTransport() {
        app.loadShowSong("s1", "Intro", sectionMs = 5_000)
        connectReceive()
        app.midiLearn.startLearn(MidiAction.PLAY_PAUSE)
        // 0x91 is Note On with low nibble 1, which is channel 2, hence the expected label "Note 60
        // · CH 2".
        val noteOn = byteArrayOf(0x91.toByte(), 60, 100)
        VirtualMidiDevice.sendIn(noteOn)
        waitFor { app.midiLearn.state.value.capturedLabel != null }
        assertEquals("Note 60 · CH 2", app.midiLearn.mappingForConnected(MidiAction.PLAY_PAUSE)?.signature?.label())

        // Once learned, each identical Note On toggles the transport: the first starts playback
        // and the second stops it.
        VirtualMidiDevice.sendIn(noteOn)
        waitFor { app.audio.state.value.isPlaying }
        VirtualMidiDevice.sendIn(noteOn)
        waitFor { !app.audio.state.value.isPlaying }
    }

    @Test
    fun controlChangeFiresOncePerPressThroughRunningStatusAndClockBytes() {
        connectReceive()
        val fired = mutableListOf<MidiAction>()
        // A separate controller with its own mapping store records fired actions, while sharing
        // the app's device manager and audio.
        val learn = MidiLearnController(app.midiDevices, MidiMappingStore(app), app.audio) { fired += it }
        learn.startLearn(MidiAction.CLICK_TOGGLE)
        VirtualMidiDevice.sendIn(byteArrayOf(0xB0.toByte(), 64, 127))
        // 0xB0 is a control change on channel 1, here controller 64 at value 127.
        waitFor { learn.state.value.capturedLabel == "CC 64 · CH 1" }

        // Pressed (127), held (100, with a clock byte inside the message), released (0), pressed (90).
        VirtualMidiDevice.sendIn(byteArrayOf(0xB0.toByte(), 64, 127, 64, 0xF8.toByte(), 100, 64, 0, 64, 90))
        // Six messages in all: the learned one, then under running status 64/127, 64/100, 64/0 and
        // 64/90, plus the clock byte counted as its own message.
        waitFor { app.midiDevices.monitor.value.receivedMessages == 6L }
        // Only the two presses, values 127 and 90, fire; the held value 100 and the release 0 do
        // not.
        waitFor { fired.size == 2 }
        assertEquals(listOf(MidiAction.CLICK_TOGGLE, MidiAction.CLICK_TOGGLE), fired)
    }

    @Test
    fun clockSendsStartThen24PulsesAQuarterAtTheSongsBpm() {
        app.loadShowSong("s1", "Intro", "Coro", sectionMs = 2_000)
        connectSend()
        // The clock must be on before play so Start precedes the first pulse.
        app.midiClock.setEnabled(true)
        val started = System.nanoTime()
        app.audio.play()
        waitFor { received(0xF8) >= 48 }
        val elapsedMs = (System.nanoTime() - started) / 1_000_000
        app.audio.pause()
        // Pausing must send exactly one Stop, 0xFC.
        waitFor { received(0xFC) == 1 }

        // Start, 0xFA, must be the first message received.
        assertEquals(0xFA.toByte(), VirtualMidiDevice.received().first()[0])
        // 48 pulses are two quarters: one second at 120 BPM.
        assertTrue("$elapsedMs ms", elapsedMs in 900L..1_600L)
    }

    @Test
    fun programChangeCueIsSentWhenPlaybackEntersItsSection() {
        // The second section returned, "Coro", is the cue's target.
        val chorus = app.loadShowSong("s1", "Intro", "Coro")[1]
        connectSend()
        // Channel 10 has low nibble 9, so the cue should go out as 0xC9 with program 7.
        app.midiTimelineCues.upsert(MidiTimelineCue(songId = "s1", sectionId = chorus.id, type = MidiTimelineCueType.PROGRAM_CHANGE, channel = 10, data1 = 7))
        app.audio.play()
        waitFor { VirtualMidiDevice.received().any { it.contentEquals(byteArrayOf(0xC9.toByte(), 7)) } }
        // The cue must not go out before playback has reached the chorus start.
        assertTrue(app.native.positionMs() >= chorus.startMs)
        // Exactly one message arrives, since the clock is not enabled in this test.
        assertEquals(1, VirtualMidiDevice.received().size)
    }

    @Test
    @Config(application = Application::class)
    fun withoutAMidiServiceThereAreNoDevicesAndNothingIsSent() {
        // The service is made unavailable before the manager is built, so the manager never sees
        // it.
        ShadowServiceManager.setServiceAvailability(Context.MIDI_SERVICE, false)
        val none = MidiDeviceManager(ApplicationProvider.getApplicationContext())
        none.refresh()
        assertTrue(none.devices.value.isEmpty())
        // send reports false when there is nowhere to send.
        assertFalse(none.send(byteArrayOf(0xF8.toByte())))
    }
}

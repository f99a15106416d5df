/*
 * Checks timeline and section-entry automation against the app's shared transport. The song has
 * two sections of 2000 ms and a single drums stem. Each test upserts its events, waits until the
 * automation controller reports them loaded, then plays and polls the audio state. Positions read
 * from the native engine confirm that an event did not fire early.
 */
package dev.rallavia.automation

import androidx.test.core.app.ApplicationProvider
import dev.rallavia.RallaViaApplication
import dev.rallavia.audio.EngineState
import dev.rallavia.model.SectionEntity
import dev.rallavia.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AutomationTest {
    private val app = ApplicationProvider.getApplicationContext<RallaViaApplication>()

    private fun muted() = app.audio.state.value.tracks.single().muted

    @Test
    fun timelineEventMutesWhenCrossedAndAManualMoveHoldsUntilTheNextEvent() {
        app.loadShowSong("s1", "Intro", "Coro", sectionMs = 2_000)
        listOf(300L, 1_000L).forEach { at ->
            app.automation.upsert(AutomationEvent(songId = "s1", positionMs = at, targetType = AutomationTargetType.TRACK_MUTE, targetId = "s1-drums", boolValue = true))
        }
        // There are two mutes, at 300 and 1000 ms; the second is the next event, the one that ends
        // the manual hold.
        waitFor { app.automationController.state.value.let { it.songId == "s1" && it.eventCount == 2 } }
        app.audio.play()
        waitFor { muted() }
        // The first mute must not come before its 300 ms mark.
        assertTrue(app.native.positionMs() >= 300)

        // The mixer's unmute, as the view model's setTrackMuteManual makes it.
        app.automationController.noteManualOverride(AutomationTargetType.TRACK_MUTE, "s1-drums")
        app.audio.setTrackMute(0, false)
        assertEquals(1, app.automationController.state.value.manualOverrides)
        // The override keeps the track unmuted until the 1000 ms event mutes it again.
        waitFor { muted() }
        assertTrue(app.native.positionMs() >= 1_000)
        // Once that next event has fired, the override count returns to zero.
        waitFor { app.automationController.state.value.manualOverrides == 0 }
    }

    @Test
    fun sectionEntryEventFiresOnEnteringItsSection() {
        val chorus = app.loadShowSong("s1", "Intro", "Coro", sectionMs = 2_000)[1]
        quietMasterOnEntering(chorus)
        app.audio.play()
        waitFor { app.audio.state.value.masterVolume == 0.4f }
        // The chorus starts at 2000 ms, so the master change cannot come before that point.
        assertTrue(app.native.positionMs() >= chorus.startMs)
    }

    @Test
    fun sectionEntryEventFiresAgainOnEachPlayAfterAStop() {
        quietMasterOnEntering(app.loadShowSong("s1", "Intro", "Coro", sectionMs = 2_000)[0])
        // Three rounds: round 1 ends with stopAll and the others with stop. Each round needs the
        // Intro entry event to fire again.
        repeat(3) { round ->
            app.audio.play()
            waitFor { app.audio.state.value.masterVolume == 0.4f }
            if (round == 1) {
                // Detener todo: STOPPING, then READY at 0 with the master it found put back
                app.audio.stopAll()
                waitFor { app.audio.state.value.let { it.engineState == EngineState.READY && it.masterVolume == 0.4f } }
            } else {
                app.audio.stop()
            }
            // Resetting to 1 means the next round's 0.4 can only come from the event firing again.
            app.audio.setMasterVolume(1f)
            // the next play comes a moment later, as a user's does: the controller has taken the stop
            Thread.sleep(300)
        }
    }

    /** The master goes to 0.4 on entering [section]. */
    private fun quietMasterOnEntering(section: SectionEntity) {
        app.automation.upsert(
            AutomationEvent(
                songId = "s1", anchorType = AutomationAnchorType.SECTION_ENTRY, sectionId = section.id,
                targetType = AutomationTargetType.MASTER_VOLUME, floatValue = 0.4f,
            )
        )
        waitFor { app.automationController.state.value.eventCount == 1 }
    }
}

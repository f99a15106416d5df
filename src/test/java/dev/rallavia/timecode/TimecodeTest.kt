/*
 * Checks that arming timecode for a loaded song lets playback emit, and that loading another song
 * stops emission and clears the safety arm. Each step waits on the controller's state flow because
 * loading, arming and play take effect asynchronously.
 */
package dev.rallavia.timecode

import androidx.test.core.app.ApplicationProvider
import dev.rallavia.RallaViaApplication
import dev.rallavia.automation.loadShowSong
import dev.rallavia.model.StereoRoute
import dev.rallavia.waitFor
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimecodeTest {
    private val app = ApplicationProvider.getApplicationContext<RallaViaApplication>()

    @Test
    fun armedTimecodeConfiguresTheEngineAndDisarmsWhenAnotherSongLoads() {
        val timecode = app.timecodeController
        app.loadShowSong("s1", "Intro", sectionMs = 5_000)
        waitFor { timecode.state.value.songId == "s1" }
        timecode.save(TimecodeSettings(enabled = true, outputRoute = StereoRoute.LEFT))
        timecode.arm(true)
        // Play starts only once the settings report canEmit.
        waitFor { timecode.state.value.settings.canEmit }
        app.audio.play()
        waitFor { timecode.state.value.emitting }

        app.loadShowSong("s2", "Intro")
        waitFor { timecode.state.value.songId == "s2" && !timecode.state.value.emitting }
        // Loading s2 must also drop safetyArmed, so the new song has to be armed again.
        assertFalse(timecode.state.value.settings.safetyArmed)
    }
}

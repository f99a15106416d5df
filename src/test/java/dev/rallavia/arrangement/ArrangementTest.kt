/*
 * Plays a three-section song through a section plan and checks three things: the order of plan
 * steps, the sections heard, and an automation event tied to the second plan step. Playback runs
 * through the app's shared audio, arrangement and automation controllers, so the test waits for
 * each of them to catch up before it asserts.
 */
package dev.rallavia.arrangement

import androidx.test.core.app.ApplicationProvider
import dev.rallavia.RallaViaApplication
import dev.rallavia.automation.AutomationAnchorType
import dev.rallavia.automation.AutomationEvent
import dev.rallavia.automation.AutomationTargetType
import dev.rallavia.automation.loadShowSong
import dev.rallavia.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArrangementTest {
    private val app = ApplicationProvider.getApplicationContext<RallaViaApplication>()

    @Test
    fun sectionPlanPlaysItsStepsWithRepeatsAndHandsEachStepToAutomation() {
        val (intro, _, chorus) = app.loadShowSong("s1", "Intro", "Verso", "Coro")
        app.automation.upsert(
            AutomationEvent(
                songId = "s1", anchorType = AutomationAnchorType.ARRANGEMENT_NODE_ENTRY, arrangementNodeId = ArrangementRuntimeState.nodeId(1),
                targetType = AutomationTargetType.MASTER_VOLUME, floatValue = 0.5f,
            )
        )
        // Both must be ready first: the plan names sections of s1, and the node-entry event has to
        // be loaded before playback reaches node 1.
        waitFor { app.automationController.state.value.eventCount == 1 && app.arrangement.state.value.songId == "s1" }
        app.arrangement.setPlan(listOf(ArrangementPlanEntry(intro.id, repeats = 2), ArrangementPlanEntry(chorus.id)))

        val steps = mutableListOf<Pair<Int?, Int>>()
        val sections = mutableListOf<String>()
        app.audio.play()
        // Each sample is compared with the last entry, so each change of (nodeIndex, pass) and of
        // section name is recorded once. The loop ends when node 1 begins. Verso is not in the
        // plan, so it should never appear among the sections heard.
        waitFor {
            val step = app.arrangement.state.value.let { it.nodeIndex to it.pass }
            if (step.first != null && steps.lastOrNull() != step) steps += step
            app.audio.state.value.currentSection?.name?.let { if (sections.lastOrNull() != it) sections += it }
            step.first == 1
        }
        assertEquals(listOf(0 to 1, 0 to 2, 1 to 1), steps)
        assertEquals(listOf("Intro", "Coro"), sections)
        // Node 1 is the Coro step, and entering it fires the master-volume event upserted above.
        waitFor { app.audio.state.value.masterVolume == 0.5f }
    }
}

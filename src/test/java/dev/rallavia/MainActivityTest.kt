package dev.rallavia

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.rallavia.ui.MainScreen
import dev.rallavia.ui.SessionStore
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<RallaViaApplication>()

    @After
    fun restoreSettings() = app.resetSettings()

    private fun launch() = ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    private fun label(screen: MainScreen) = app.getString(screen.labelRes)

    // Screens may repeat a label (a title, a tab): the bar's item is the lowest one on screen
    private fun navItem(screen: MainScreen) = compose.onAllNodes(hasText(label(screen)) and isSelectable())
        .fetchSemanticsNodes().maxByOrNull { it.boundsInRoot.bottom }
        ?.let { node -> compose.onNode(SemanticsMatcher("bar item ${screen.name}") { it.id == node.id }) }

    @Test
    fun startsOnTheLibraryAndTheBarReachesEveryScreen() {
        app.resetSettings()
        launch()
        navItem(MainScreen.LIBRARY)!!.assertIsSelected()
        for (screen in listOf(MainScreen.SETLISTS, MainScreen.PLAYER, MainScreen.PADS, MainScreen.MIXER, MainScreen.SETTINGS)) {
            navItem(screen)!!.performClick()
            navItem(screen)!!.assertIsSelected()
        }
        navItem(MainScreen.PLAYER)!!.performClick()
        compose.onNodeWithText(label(MainScreen.ADVANCED)).performClick()
        compose.onNodeWithText("Show Control").assertIsDisplayed()
    }

    @Test
    fun performanceLockHidesLibraryAndSetlists() {
        app.resetSettings()
        launch()
        app.onIo { settings.setPerformanceLock(true) }
        compose.waitUntil(5_000) { navItem(MainScreen.LIBRARY) == null }
        assertEquals(null, navItem(MainScreen.SETLISTS))
        navItem(MainScreen.PLAYER)!!.assertIsSelected()
    }

    @Test
    fun interruptedSessionIsRecoveredStopped() {
        app.resetSettings()
        val song = app.addTestSong("Himno")
        app.sessionStore.save(SessionStore.LiveSession(song.id, song.title, 1_500L, null, null))
        launch()
        compose.onNodeWithText(app.getString(R.string.session_recovered_song, "Himno")).assertIsDisplayed()
        compose.onNodeWithText(app.getString(R.string.close)).performClick()
        waitFor { app.audio.state.value.song?.id == song.id }
        assertFalse(app.audio.state.value.isPlaying)
        assertEquals(1_500L, app.audio.state.value.positionMs)
    }

    @Test
    fun quickSetupOnFirstStartWritesItsChoices() {
        app.resetSettings(quickSetupDone = false)
        launch()
        compose.onNodeWithText(app.getString(R.string.quick_setup_title)).assertIsDisplayed()
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.onNodeWithText(app.getString(R.string.quick_setup_next)).performClick()
        compose.onNodeWithText(app.getString(R.string.quick_setup_two_bars)).performClick()
        repeat(2) { compose.onNodeWithText(app.getString(R.string.quick_setup_next)).performClick() }
        compose.onNodeWithText(app.getString(R.string.quick_setup_finish)).performClick()
        compose.waitUntil(5_000) { app.onIo { settings.settings.first() }.quickSetupDone }
        val settings = app.onIo { settings.settings.first() }
        assertTrue(settings.performanceLock)
        assertEquals(2, settings.countInBars)
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(app.getString(R.string.quick_setup_title))).fetchSemanticsNodes().isEmpty() }
    }
}

package dev.rallavia.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.rallavia.MainActivity
import dev.rallavia.RallaViaApplication
import dev.rallavia.addTestSong
import dev.rallavia.importer.DocumentQueryHost
import dev.rallavia.resetSettings
import dev.rallavia.stubs.LocalFolderDocumentsProvider
import dev.rallavia.ui.MainScreen
import java.io.File
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app started from its launcher entry with one song ("Himno") in the library, driven as a user drives it. */
@Config(shadows = [DocumentQueryHost::class])
abstract class UiJobRig {
    @get:Rule
    val compose = createEmptyComposeRule()
    protected val app = ApplicationProvider.getApplicationContext<RallaViaApplication>().also { it.resetSettings() }
    protected val song = app.addTestSong("Himno")
    protected lateinit var scenario: ActivityScenario<MainActivity>

    // lifecycle keeps the first test's Application in a static factory, which would hand every
    // later test's MainActivity a view model over the first test's app
    @Before
    fun forgetEarlierApplication() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    protected fun launch(screen: MainScreen? = null) {
        scenario = ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // The library arrives from Room's own thread
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Himno").fetchSemanticsNodes().isNotEmpty() }
        screen?.let(::open)
    }

    protected fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    protected fun click(label: String) {
        val node = compose.onAllNodesWithText(label).onFirst()
        // Dialogs don't scroll. The click goes in as the node's click action: Robolectric's default
        // small window drops touches aimed below its edge
        runCatching { node.performScrollTo() }
        node.performSemanticsAction(SemanticsActions.OnClick)
    }

    // The bar's item is the lowest selectable node with the screen's label
    protected fun open(screen: MainScreen) {
        val node = compose.onAllNodes(hasText(text(screen.labelRes)) and isSelectable()).fetchSemanticsNodes().maxBy { it.boundsInRoot.bottom }
        compose.onNode(SemanticsMatcher("bar item") { it.id == node.id }).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** A folder under filesDir that the host's document provider serves under [authority], as a picker offers it. */
    protected fun pickerFolder(name: String, authority: String): File = File(app.filesDir, name).apply {
        mkdirs()
        Robolectric.buildContentProvider(LocalFolderDocumentsProvider::class.java).create(LocalFolderDocumentsProvider.providerInfo(authority, this))
    }

    /** The host answers the picker that the app has just opened. */
    protected fun answerPicker(uri: Uri) = scenario.onActivity {
        val shadow = shadowOf(it)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }
}

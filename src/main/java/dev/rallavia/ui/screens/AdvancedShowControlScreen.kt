/*
 * Renders a show-control screen for the loaded song. A row of filter chips picks one of four
 * panels: automation, timecode, song tools or export. Only the picked panel is composed. Song,
 * player, arrangement, native-guide and automation state come in as parameters, and every user
 * action goes back out through the callback lambdas. The screen itself keeps only the picked
 * section. Timecode is different: its state is collected straight from the application's
 * timecodeController, and that controller's save and arm functions are handed to the timecode
 * panel. With no song loaded, a prompt replaces the panel while the chip row stays usable.
 */
package dev.rallavia.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.rallavia.R
import dev.rallavia.RallaViaApplication
import dev.rallavia.arrangement.ArrangementRuntimeState
import dev.rallavia.audio.ClickSubdivision
import dev.rallavia.audio.PlayerState
import dev.rallavia.automation.AutomationController
import dev.rallavia.automation.AutomationEvent
import dev.rallavia.automation.AutomationManualOverridePolicy
import dev.rallavia.automation.AutomationProgram
import dev.rallavia.model.StereoRoute
import dev.rallavia.ui.RallaViaViewModel

/**
 * Stateless apart from the section choice. Each on* lambda is invoked only from a click or passed
 * on to a child panel, so the caller decides how a change reaches the player, arrangement or
 * automation state that flows back in on recomposition.
 */
@Composable
fun AdvancedShowControlScreen(
    player: PlayerState,
    arrangement: ArrangementRuntimeState,
    nativeGuide: RallaViaViewModel.NativeGuideUiState,
    automationProgram: AutomationProgram,
    automationRuntime: AutomationController.State,
    onEnsureAutomationLoaded: () -> Unit,
    onAutomationUpsert: (AutomationEvent) -> Unit,
    onAutomationRemove: (String) -> Unit,
    onAutomationPolicy: (AutomationManualOverridePolicy) -> Unit,
    onEditSections: () -> Unit,
    onCountInBars: (Int) -> Unit,
    onClickSubdivision: (ClickSubdivision) -> Unit,
    onClickRoute: (StereoRoute) -> Unit,
    onNativeGuideLanguage: (String) -> Unit,
    onReanalyzeNativeGuide: () -> Unit,
    modifier: Modifier = Modifier
) {
    // This requires the application object to be a RallaViaApplication. In any other host, such
    // as a plain preview context, this cast throws.
    val application = LocalContext.current.applicationContext as RallaViaApplication
    val timecodeController = application.timecodeController
    // Collected with the lifecycle, so the flow is only observed while the host lifecycle is at
    // least started, and the last value is kept for recomposition.
    val timecodeState by timecodeController.state.collectAsStateWithLifecycle()
    // The remember key is the song id, so loading a different song resets the choice to
    // AUTOMATION. For example, picking Timecode on song A and then loading song B shows Automation
    // again. A change to or from no song counts as a key change too.
    var selectedSection by remember(player.song?.id) { mutableStateOf(ShowControlSection.AUTOMATION) }
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Show Control", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(
            "Automation, SMPTE/LTC y herramientas de canción en una sola superficie.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // The chip row scrolls sideways so all four chips stay reachable on narrow screens instead
        // of being squeezed.
        Card(Modifier.fillMaxWidth()) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each chip only writes selectedSection. Exactly one chip is shown selected
                // because the section has a single value compared by equality.
                FilterChip(
                    selected = selectedSection == ShowControlSection.AUTOMATION,
                    onClick = { selectedSection = ShowControlSection.AUTOMATION },
                    label = { Text("Automatización") }
                )
                FilterChip(
                    selected = selectedSection == ShowControlSection.TIMECODE,
                    onClick = { selectedSection = ShowControlSection.TIMECODE },
                    label = { Text("Timecode") }
                )
                FilterChip(
                    selected = selectedSection == ShowControlSection.SONG_TOOLS,
                    onClick = { selectedSection = ShowControlSection.SONG_TOOLS },
                    label = { Text("Herramientas") }
                )
                FilterChip(
                    selected = selectedSection == ShowControlSection.EXPORT,
                    onClick = { selectedSection = ShowControlSection.EXPORT },
                    label = { Text("Exportar") }
                )
            }
        }
        // The check is on the song, not the section, so a choice made with no song loaded is kept
        // and takes effect once a song arrives with that same id key.
        if (player.song == null) {
            Text("Carga una canción para editar su show control.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            when (selectedSection) {
            // All automation inputs and callbacks are forwarded unchanged; this screen does not
            // read the program or runtime state itself.
            ShowControlSection.AUTOMATION -> AutomationPanel(
                player,
                arrangement,
                automationProgram,
                automationRuntime,
                onEnsureAutomationLoaded,
                onAutomationUpsert,
                onAutomationRemove,
                onAutomationPolicy,
                Modifier.fillMaxWidth()
            )
            // The method references are bound to this controller instance, so the panel calls save
            // and arm on the same object whose state it is shown.
            ShowControlSection.TIMECODE -> TimecodePanel(
                player,
                timecodeState,
                timecodeController::save,
                timecodeController::arm,
                Modifier.fillMaxWidth()
            )
            ShowControlSection.SONG_TOOLS -> Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Herramientas", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    // Shared lock for the section editor, the guide language chips and the
                    // reanalyze button. All three are disabled while playback runs or a count-in
                    // is in progress. The count-in, click rhythm and click routing chips ignore it
                    // and stay active during playback.
                    val guideEditable = !player.isPlaying && !player.isCountingIn
                    OutlinedButton(
                        onClick = onEditSections, modifier = Modifier.fillMaxWidth(), enabled = guideEditable
                    ) { Text("Editar Módulos y Secciones") }
                    // The selected chip is the one whose index equals player.countInBars. A value
                    // outside 0 to 2 leaves no count-in chip selected.
                    Text(stringResource(R.string.quick_setup_count_in), fontWeight = FontWeight.SemiBold)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Offers 0, 1 and 2 bars. The value 0 is labelled as no count-in, and the
                        // chosen value is passed to onCountInBars unchanged.
                        repeat(3) { bars ->
                            FilterChip(
                                selected = player.countInBars == bars, onClick = { onCountInBars(bars) },
                                label = { Text(stringResource(listOf(R.string.count_in_off, R.string.one_bar, R.string.two_bars)[bars])) },
                                modifier = Modifier.weight(1f)
                            )
                        }
                    }
                    // This row scrolls sideways, unlike the routing row, so any number of
                    // subdivision values stays reachable.
                    Text("Ritmo de Click", fontWeight = FontWeight.SemiBold)
                    Row(
                        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Chips follow the enum's declaration order.
                        ClickSubdivision.entries.forEach { value ->
                            FilterChip(
                                selected = player.clickSubdivision == value,
                                onClick = { onClickSubdivision(value) },
                                label = { Text(subdivisionLabel(value)) }
                            )
                        }
                    }
                    Text("Routing de Click", fontWeight = FontWeight.SemiBold)
                    // Each route chip takes weight 1f, so the row's width is split equally among
                    // the StereoRoute entries in declaration order.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        StereoRoute.entries.forEach { value ->
                            FilterChip(
                                selected = player.clickRoute == value,
                                onClick = { onClickRoute(value) },
                                label = { Text(routeLabel(value)) }, modifier = Modifier.weight(1f)
                            )
                        }
                    }
                    // The guide block appears if either flag is set. With available true and
                    // canReanalyze false, only the title, the language chips and any error show,
                    // without the generate button.
                    if (nativeGuide.available || nativeGuide.canReanalyze) {
                        Text(stringResource(R.string.native_guide_title), fontWeight = FontWeight.SemiBold)
                        // An empty language list skips the whole chip row rather than drawing an
                        // empty scroller.
                        if (nativeGuide.languages.isNotEmpty()) {
                            Row(
                                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // The label is uppercased for display only. The callback and the
                                // selection check both use the language string as received.
                                nativeGuide.languages.forEach { language ->
                                    FilterChip(
                                        selected = nativeGuide.currentLanguage == language,
                                        onClick = { onNativeGuideLanguage(language) },
                                        label = { Text(language.uppercase()) }, enabled = guideEditable
                                    )
                                }
                            }
                        }
                        if (nativeGuide.canReanalyze) {
                            // Besides the playback lock, the button stays disabled while a
                            // reanalysis or a render is already running, so a second request
                            // cannot start on top of one in progress.
                            Button(
                                onClick = onReanalyzeNativeGuide, modifier = Modifier.fillMaxWidth(),
                                enabled = guideEditable && !nativeGuide.reanalyzing && !nativeGuide.rendering
                            ) { Text("Generar cues nativos por voz") }
                        }
                        // The error text appears only inside the guide block. If neither available
                        // nor canReanalyze is set, an error in nativeGuide is not shown.
                        nativeGuide.error?.let {
                            Text(it, color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }
            // The export panel receives only the player state; no callbacks from this screen reach
            // it.
            ShowControlSection.EXPORT -> RehearsalMixExportPanel(
                player,
                Modifier.fillMaxWidth()
            )
            }
        }
    }
}

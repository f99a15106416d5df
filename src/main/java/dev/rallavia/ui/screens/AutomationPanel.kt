/*
 * Shows and edits the loaded song's automation events: a card lists each event's anchor, target
 * and value, and a dialog edits one event at a time. Every change leaves through the upsert,
 * remove and policy callbacks. The panel's only local state is the event being edited, and the
 * dialog works on its own copy until Guardar hands it to onUpsert. The controller state feeds only
 * the counters, the error line and the bold mark on the last fired event.
 */
package dev.rallavia.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.rallavia.arrangement.ArrangementRuntimeState
import dev.rallavia.audio.PlayerState
import dev.rallavia.automation.AutomationAnchorType
import dev.rallavia.automation.AutomationController
import dev.rallavia.automation.AutomationEvent
import dev.rallavia.automation.AutomationManualOverridePolicy
import dev.rallavia.automation.AutomationProgram
import dev.rallavia.automation.AutomationTargetType
import dev.rallavia.model.OutputBus
import kotlin.math.roundToInt

/**
 * The dialog reads these labels with getValue, so every AutomationAnchorType entry needs a key
 * here, or building its chip row throws.
 */
private val anchorLabels = mapOf(
    AutomationAnchorType.TIMELINE to "Tiempo",
    AutomationAnchorType.SECTION_ENTRY to "Entrada de sección",
    AutomationAnchorType.ARRANGEMENT_NODE_ENTRY to "Paso del arreglo"
)
/**
 * Every AutomationTargetType needs an entry, because the dialog also looks these labels up with
 * getValue.
 */
private val targetLabels = mapOf(
    AutomationTargetType.TRACK_VOLUME to "Volumen de pista",
    AutomationTargetType.TRACK_PAN to "Paneo de pista",
    AutomationTargetType.TRACK_MUTE to "Silencio de pista",
    AutomationTargetType.TRACK_OUTPUT_BUS to "Salida de pista",
    AutomationTargetType.MASTER_VOLUME to "Volumen máster",
    AutomationTargetType.CLICK_ENABLED to "Click",
    AutomationTargetType.GUIDE_ENABLED to "Guía"
)
/**
 * Targets that act on a single track; only these show the track picker in the dialog.
 */
private val trackTargets = setOf(
    AutomationTargetType.TRACK_VOLUME, AutomationTargetType.TRACK_PAN, AutomationTargetType.TRACK_MUTE, AutomationTargetType.TRACK_OUTPUT_BUS
)

/**
 * The loaded song's automation program: its events (added, edited, switched off, deleted through
 * the callbacks), the manual override policy and what the controller reports.
 */
@Composable
fun AutomationPanel(
    player: PlayerState,
    arrangement: ArrangementRuntimeState,
    program: AutomationProgram,
    runtime: AutomationController.State,
    onEnsureLoaded: () -> Unit,
    onUpsert: (AutomationEvent) -> Unit,
    onRemove: (String) -> Unit,
    onPolicy: (AutomationManualOverridePolicy) -> Unit,
    modifier: Modifier = Modifier
) {
    // Without a loaded song the composable returns before emitting anything, so neither the card
    // nor the dialog appears.
    val songId = player.song?.id ?: return
    // Keyed on songId, so onEnsureLoaded runs when a song first shows and again whenever the song
    // changes, not on every recomposition.
    LaunchedEffect(songId) { onEnsureLoaded() }
    // Null means no dialog; any event, whether existing or new, opens EventDialog with it.
    var editing by remember { mutableStateOf<AutomationEvent?>(null) }
    Card(modifier) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Automatización", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // The "desactivada" suffix appears only when the controller reports automation as
            // disabled.
            Text("${runtime.eventCount} eventos · ${runtime.manualOverrides} cambios manuales" + if (runtime.enabled) "" else " · desactivada")
            runtime.lastError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Text("Un cambio manual manda:")
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The two chips work as a radio pair: each is selected when the program's policy
                // equals its value, and a tap sends that value to onPolicy without keeping local
                // state.
                FilterChip(
                    program.manualOverridePolicy == AutomationManualOverridePolicy.UNTIL_NEXT_EVENT,
                    { onPolicy(AutomationManualOverridePolicy.UNTIL_NEXT_EVENT) }, { Text("Hasta el próximo evento") }
                )
                FilterChip(
                    program.manualOverridePolicy == AutomationManualOverridePolicy.UNTIL_SECTION_CHANGE,
                    { onPolicy(AutomationManualOverridePolicy.UNTIL_SECTION_CHANGE) }, { Text("Hasta cambiar de sección") }
                )
            }
            // Events are listed in program order, and the one whose id equals the controller's
            // lastEventId is drawn bold.
            program.events.forEach { event ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        describe(event, player),
                        Modifier.weight(1f),
                        fontWeight = if (event.id == runtime.lastEventId) FontWeight.Bold else null
                    )
                    // The toggle writes a copy through onUpsert, so the switch shows its new state
                    // only once the program passed back in has changed.
                    Switch(event.enabled, { onUpsert(event.copy(enabled = it)) })
                    TextButton(onClick = { editing = event }) { Text("Editar") }
                    // Deletes immediately by id, without asking for confirmation.
                    TextButton(onClick = { onRemove(event.id) }) { Text("✕") }
                }
            }
            // A new event starts as master volume at 1.0 (shown as 100 %) at the current playhead,
            // with its other fields left at AutomationEvent's defaults. It is added only if the
            // dialog is saved.
            OutlinedButton(onClick = {
                editing = AutomationEvent(songId = songId, positionMs = player.positionMs, targetType = AutomationTargetType.MASTER_VOLUME, floatValue = 1f)
            }) { Text("Añadir evento") }
        }
    }
    // The dialog is composed outside the card. Saving upserts the event and closes the dialog;
    // dismissing only closes it.
    editing?.let { event ->
        EventDialog(event, player, arrangement.nodeIds, onDismiss = { editing = null }) {
            onUpsert(it)
            editing = null
        }
    }
}

/**
 * Builds a row's text as anchor → target (track): value, for example "Coro → Volumen máster: 100
 * %".
 */
private fun describe(event: AutomationEvent, player: PlayerState): String {
    val anchor = when (event.anchorType) {
        AutomationAnchorType.TIMELINE -> formatClock(event.positionMs)
        // A section id that is no longer in the song shows as "?" instead of failing.
        AutomationAnchorType.SECTION_ENTRY -> player.sections.firstOrNull { it.id == event.sectionId }?.name ?: "?"
        AutomationAnchorType.ARRANGEMENT_NODE_ENTRY -> event.arrangementNodeId ?: "?"
    }
    // A track name is appended only when targetId matches a loaded track; otherwise the
    // parenthesis is left out.
    val track = player.tracks.firstOrNull { it.id == event.targetId }?.name
    return "$anchor → ${targetLabels[event.targetType]}${track?.let { " ($it)" } ?: ""}: ${valueLabel(event)}"
}

/**
 * Mute, click and guide fall to the else branch and show sí or no.
 */
private fun valueLabel(event: AutomationEvent): String = when (event.targetType) {
    // Volume is a gain factor shown as a percentage: 0.8 gives "80 %", and the slider's top value
    // of 1.5 gives "150 %".
    AutomationTargetType.TRACK_VOLUME, AutomationTargetType.MASTER_VOLUME -> "${(event.floatValue * 100).roundToInt()} %"
    AutomationTargetType.TRACK_PAN -> "%.2f".format(event.floatValue)
    // The bus code becomes its channel pair: code 2 gives 2*2+1 and 2*2+2, "5-6", which matches
    // OUT_5_6.
    AutomationTargetType.TRACK_OUTPUT_BUS -> "${event.intValue * 2 + 1}-${event.intValue * 2 + 2}"
    else -> if (event.boolValue) "sí" else "no"
}

@Composable
private fun EventDialog(
    initial: AutomationEvent,
    player: PlayerState,
    nodeIds: List<String>,
    onDismiss: () -> Unit,
    onSave: (AutomationEvent) -> Unit
) {
    // remember has no key, so the draft is taken from initial once, when the dialog enters
    // composition. Later edits live only here until they are saved.
    var event by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Evento de automatización") },
        text = {
            Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Switching the anchor keeps the other anchors' fields as they were; only the
                // editor shown below changes.
                ChipRow(AutomationAnchorType.entries, event.anchorType, { anchorLabels.getValue(it) }) { event = event.copy(anchorType = it) }
                when (event.anchorType) {
                    AutomationAnchorType.TIMELINE -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(formatClock(event.positionMs), Modifier.weight(1f))
                        // Copies the playhead once when pressed; the value does not follow
                        // playback afterwards.
                        TextButton(onClick = { event = event.copy(positionMs = player.positionMs) }) { Text("Usar cursor") }
                    }
                    // The chips carry section ids and look up names in player.sections. first()
                    // always finds a match here, because the ids come from that same list.
                    AutomationAnchorType.SECTION_ENTRY ->
                        ChipRow(player.sections.map { it.id }, event.sectionId, { id -> player.sections.first { it.id == id }.name }) {
                            event = event.copy(sectionId = it)
                        }
                    // Arrangement node ids are shown as they are, with no separate name.
                    AutomationAnchorType.ARRANGEMENT_NODE_ENTRY ->
                        if (nodeIds.isEmpty()) Text("El arreglo no tiene pasos.")
                        else ChipRow(nodeIds, event.arrangementNodeId, { it }) { event = event.copy(arrangementNodeId = it) }
                }
                // Changing the target keeps floatValue, intValue, boolValue and targetId, so a
                // value entered for one target carries over to the next.
                ChipRow(AutomationTargetType.entries, event.targetType, { targetLabels.getValue(it) }) { event = event.copy(targetType = it) }
                if (event.targetType in trackTargets) {
                    ChipRow(player.tracks.map { it.id }, event.targetId, { id -> player.tracks.first { it.id == id }.name }) {
                        event = event.copy(targetId = it)
                    }
                }
                when (event.targetType) {
                    AutomationTargetType.TRACK_VOLUME, AutomationTargetType.MASTER_VOLUME, AutomationTargetType.TRACK_PAN -> {
                        // Pan spans -1..1 and both volumes span 0..1.5, so volume can boost up to
                        // 150 %.
                        val range = if (event.targetType == AutomationTargetType.TRACK_PAN) -1f..1f else 0f..1.5f
                        Text(valueLabel(event))
                        // The displayed value is coerced into range, so a carried-over 1.2 shows
                        // at the pan slider's end. The event itself changes only when the slider
                        // moves.
                        Slider(event.floatValue.coerceIn(range), { event = event.copy(floatValue = it) }, valueRange = range)
                    }
                    // Only buses the output device can open are offered: with 4 channels that
                    // means OUT_1_2 and OUT_3_4. A stored code with no matching bus is selected as
                    // OUT_1_2.
                    AutomationTargetType.TRACK_OUTPUT_BUS ->
                        BusChips(OutputBus.availableForChannels(player.outputChannelCount), OutputBus.fromStorage(event.intValue)) {
                            // Stores nativeCode, the same code that valueLabel turns into a
                            // channel pair.
                            event = event.copy(intValue = it.nativeCode)
                        }
                    else -> SwitchRow("Activado", event.boolValue) { event = event.copy(boolValue = it) }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(event) }, enabled = event.hasUsableAnchor() && event.hasUsableTarget()) { Text("Guardar") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } }
    )
}

/**
 * Draws a horizontally scrolling row of single-choice chips. A null or unlisted selected value
 * leaves every chip unselected.
 */
@Composable
private fun <T> ChipRow(values: List<T>, selected: T?, label: (T) -> String, onSelect: (T) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // A chip is marked selected by equality with selected, and tapping a chip that is already
        // selected still calls onSelect with its value.
        values.forEach { value -> FilterChip(value == selected, { onSelect(value) }, { Text(label(value)) }) }
    }
}


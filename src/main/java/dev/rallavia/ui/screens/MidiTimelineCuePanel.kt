/*
 * Edits MIDI cues per section for the song loaded in the app's audio player, with cues read from
 * the app's cue store grouped by song id. The top composable lists the song's sections with their
 * cues and holds which section and cue are being edited. That state drives a dialog that validates
 * the typed numbers and hands a finished cue back to be saved. Running, saving and removing cues
 * are launched on the composition's coroutine scope. Running a cue sends its bytes through the
 * device manager on the IO dispatcher and logs the outcome.
 */
package dev.rallavia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.rallavia.R
import dev.rallavia.RallaViaApplication
import dev.rallavia.debug.RallaViaDebugLog
import dev.rallavia.midi.MidiTimelineCue
import dev.rallavia.midi.MidiTimelineCueType
import dev.rallavia.model.SectionEntity
import dev.rallavia.model.SongEntity
import dev.rallavia.ui.components.RallaViaPill
import dev.rallavia.ui.theme.RallaViaColors
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows one of three views: a prompt when no song is loaded, a notice when the song has no
 * sections, or the section list. The dialog opens only while editingSection is set; a null
 * editingCue then means a new cue is being added.
 */
@Composable
fun MidiTimelineCueControls() {
    val context = LocalContext.current
    val app = context.applicationContext as RallaViaApplication
    // The State object is kept whole, not only delegated, so it can be passed to
    // refreshMidiTimelineCueSections, while state reads through it for this screen.
    val player = app.audio.state.collectAsStateWithLifecycle()
    val state by player
    val cuesBySong by app.midiTimelineCues.cuesBySong.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val song = state.song
    var editingSection by remember { mutableStateOf<SectionEntity?>(null) }
    var editingCue by remember { mutableStateOf<MidiTimelineCue?>(null) }

    // Keyed on the song id and the ordered list of section ids, so it runs again when the song
    // changes or sections are added, removed or reordered, but not when a section is only renamed.
    LaunchedEffect(song?.id, state.sections.map { it.id }) {
        // With no song loaded the effect does nothing.
        song?.id?.let { songId ->
            withContext(Dispatchers.IO) {
                refreshMidiTimelineCueSections(app, songId, player)
            }
        }
    }

    Text(stringResource(R.string.midi_timeline_title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black)
    Text(
        stringResource(R.string.midi_timeline_desc),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    if (song == null) {
        Text(stringResource(R.string.midi_timeline_load_song), color = MaterialTheme.colorScheme.onSurfaceVariant)
    } else if (state.sections.isEmpty()) {
        Text(stringResource(R.string.midi_timeline_no_sections), color = MaterialTheme.colorScheme.onSurfaceVariant)
    } else {
        // A song with no entry in the map is treated as having no cues.
        val cues = cuesBySong[song.id].orEmpty()
        // Sections are shown by sortOrder, and each shows only the cues whose sectionId matches
        // its id, so a cue pointing at no current section is not listed.
        state.sections.sortedBy { it.sortOrder }.forEach { section ->
            val sectionCues = cues.filter { it.sectionId == section.id }
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(section.name, fontWeight = FontWeight.Bold)
                        // The count line is left out for sections without cues, rather than
                        // showing zero.
                        if (sectionCues.isNotEmpty()) {
                            Text(
                                stringResource(R.string.midi_timeline_section_count, sectionCues.size),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                    // editingCue is cleared as well, so the dialog opens blank even if an edit was
                    // left open before.
                    OutlinedButton(onClick = {
                        editingSection = section
                        editingCue = null
                    }) {
                        Text(stringResource(R.string.midi_timeline_add))
                    }
                }
                sectionCues.forEach { cue ->
                    Row(
                        horizontalArrangement = Arrangement.SpaceBetween,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        RallaViaPill(cue.label(), RallaViaColors.mint)
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Both values are set together so the dialog gets the cue and the
                            // section it belongs to.
                            TextButton(onClick = {
                                editingSection = section
                                editingCue = cue
                            }) {
                                Text(stringResource(R.string.midi_timeline_edit))
                            }
                            // The send runs in a coroutine tied to this composition, so leaving
                            // the screen cancels a run that has not finished.
                            TextButton(onClick = {
                                scope.launch {
                                    runCueAction(app, song, cue)
                                }
                            }) {
                                Text(stringResource(R.string.midi_timeline_run))
                            }
                            TextButton(onClick = { scope.launch { removeMidiTimelineCue(app, song, cue) } }) {
                                Text(stringResource(R.string.midi_timeline_remove))
                            }
                        }
                    }
                }
            }
        }
    }

    // Copied to a local val because a delegated var cannot be smart-cast to non-null.
    val dialogSection = editingSection
    if (song != null && dialogSection != null) {
        MidiTimelineCueDialog(
            songId = song.id,
            section = dialogSection,
            initialCue = editingCue,
            onDismiss = {
                editingSection = null
                editingCue = null
            },
            onSave = { cue ->
                scope.launch {
                    // The dialog state is cleared right after this launch, without waiting, so the
                    // dialog closes whether or not the save succeeds.
                    upsertMidiTimelineCue(app, cue)
                }
                editingSection = null
                editingCue = null
            },
        )
    }
}

@Composable
private fun MidiTimelineCueDialog(
    songId: String,
    section: SectionEntity,
    initialCue: MidiTimelineCue?,
    onDismiss: () -> Unit,
    onSave: (MidiTimelineCue) -> Unit,
) {
    // All fields are remembered with the cue id and section id as keys, so opening another cue or
    // section resets them. A new cue starts as a program change on channel 1 with data1 0 and
    // data2 127.
    var type by remember(initialCue?.id, section.id) {
        mutableStateOf(initialCue?.type ?: MidiTimelineCueType.PROGRAM_CHANGE)
    }
    var channel by remember(initialCue?.id, section.id) { mutableStateOf((initialCue?.channel ?: 1).toString()) }
    var data1 by remember(initialCue?.id, section.id) { mutableStateOf((initialCue?.data1 ?: 0).toString()) }
    var data2 by remember(initialCue?.id, section.id) { mutableStateOf((initialCue?.data2 ?: 127).toString()) }
    val parsedChannel = channel.toIntOrNull()
    val parsedData1 = data1.toIntOrNull()
    val parsedData2 = data2.toIntOrNull()
    // A field that fails to parse gives null, and null is in no range, so empty text disables
    // saving. For example, channel "17" or an empty controller field blocks the save. data2 is
    // checked only for control changes.
    val isValid = parsedChannel in 1..16 &&
        parsedData1 in 0..127 &&
        (type == MidiTimelineCueType.PROGRAM_CHANGE || parsedData2 in 0..127)

    // Save is enabled only when isValid holds, so the fallbacks to 1 and 0 in the built cue are
    // not reached when it is pressed. An edit keeps the cue's id and enabled flag, while a new cue
    // gets a random UUID. A program change always stores data2 as 0.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(if (initialCue == null) stringResource(R.string.midi_timeline_dialog_add) else stringResource(R.string.midi_timeline_dialog_edit))
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(section.name, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(
                        selected = type == MidiTimelineCueType.PROGRAM_CHANGE,
                        onClick = { type = MidiTimelineCueType.PROGRAM_CHANGE },
                        label = { Text(stringResource(R.string.midi_timeline_program)) },
                    )
                    FilterChip(
                        selected = type == MidiTimelineCueType.CONTROL_CHANGE,
                        onClick = { type = MidiTimelineCueType.CONTROL_CHANGE },
                        label = { Text(stringResource(R.string.midi_timeline_cc)) },
                    )
                }
                NumericField(channel, { channel = it }, stringResource(R.string.midi_timeline_channel))
                // Both cue types share data1 and only the label changes, so a number typed as a
                // program number stays as the controller number after switching type.
                NumericField(data1, { data1 = it }, stringResource(if (type == MidiTimelineCueType.PROGRAM_CHANGE) R.string.midi_timeline_program_number else R.string.midi_timeline_controller))
                // When the type is program change the value field is hidden, but its text stays in
                // state and returns if the user switches back.
                if (type == MidiTimelineCueType.CONTROL_CHANGE) {
                    NumericField(data2, { data2 = it }, stringResource(R.string.midi_timeline_value))
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = isValid,
onClick = {
                    onSave(
                        MidiTimelineCue(
                            id = initialCue?.id ?: UUID.randomUUID().toString(),
                            songId = songId,
                            sectionId = section.id,
                            type = type,
                            channel = parsedChannel ?: 1,
                            data1 = parsedData1 ?: 0,
                            data2 = if (type == MidiTimelineCueType.CONTROL_CHANGE) parsedData2 ?: 0 else 0,
                            enabled = initialCue?.enabled ?: true,
                        )
                    )
                }
            ) {
                Text(stringResource(R.string.midi_timeline_save))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.midi_timeline_cancel))
            }
        },
    )
}

/**
 * Any change that contains a non-digit is ignored as a whole, so the field keeps its old text.
 * Accepted text is cut to three characters: pasting "1280" gives "128", which the dialog then
 * rejects as out of range, and "-1" is refused outright.
 */
@Composable
private fun NumericField(value: String, onValueChange: (String) -> Unit, label: String) {
    OutlinedTextField(
        value = value,
        onValueChange = { next ->
            if (next.isEmpty() || next.all(Char::isDigit)) onValueChange(next.take(3))
        },
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Sends [cue] now, as entering its section would; nothing goes out while no send port is connected. */
private suspend fun runCueAction(app: RallaViaApplication, song: SongEntity, cue: MidiTimelineCue) {
    // The caller gets nothing back from this function, so whether the bytes went out is visible
    // only in the debug log written on the next line.
    val sent = withContext(Dispatchers.IO) { app.midiDevices.send(cue.toMidiBytes(), dropWhenBusy = false) }
    // The log line records the song id, the cue label and the send result, whether or not the send
    // went out.
    RallaViaDebugLog.action("MIDI", "TIMELINE_CUE_RUN song=${song.id} cue=${cue.label()} sent=$sent")
}

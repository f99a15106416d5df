/*
 * Edits a song's sections inside one AlertDialog that shows a list while draft is null and a form
 * while it is not. Tapping a listed section or the add button fills draft. SectionForm then hands
 * back changed copies of it, and only the confirm button passes the draft to onSave. Saving,
 * deleting or cancelling clears draft, which brings the list back. Start and end positions come
 * from the caller's playhead and are clamped to the song's duration. When the song has a BPM above
 * zero they are also rounded to its bar or beat grid.
 */
package dev.rallavia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.rallavia.R
import dev.rallavia.model.SectionEntity
import dev.rallavia.model.SongEntity
import java.util.UUID
import kotlin.math.roundToLong

/**
 * These are ARGB values kept as Long. They are turned into Int only to build the Color, and
 * compared as Long against colorArgb for the selection ring. New sections take the first one.
 */
private val sectionColors = listOf(0xFF4FC3F7L, 0xFF81C784L, 0xFFFFB74DL, 0xFFE57373L, 0xFFBA68C8L, 0xFFFFF176L)

/**
 * Lists the loaded song's sections; one is edited at a time (name, start and end from the
 * playhead, snapped to the song's grid when it has a BPM, colour and cue count) and handed to
 * onSave or onDelete.
 */
@Composable
fun SectionEditorDialog(
    song: SongEntity,
    sections: List<SectionEntity>,
    positionMs: Long,
    durationMs: Long,
    isPlaying: Boolean,
    onSave: (SectionEntity) -> Unit,
    onDelete: (SectionEntity) -> Unit,
    onDismiss: () -> Unit
) {
    // The draft uses plain remember, so an open edit does not survive recreation. It is also not
    // refreshed if sections changes while a section is open.
    var draft by remember { mutableStateOf<SectionEntity?>(null) }
    // Copying into a val lets the null checks below smart-cast, which the delegated var would not
    // allow.
    val editing = draft
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.section_editor)) },
        text = {
            Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (isPlaying) Text(stringResource(R.string.section_editor_playback_warning), color = MaterialTheme.colorScheme.error)
                if (editing == null) {
                    Text(stringResource(if (sections.isEmpty()) R.string.no_sections_editor else R.string.tap_section_to_edit))
                    sections.forEach { section ->
                        Text(
                            "${section.name}  ${stringResource(R.string.section_range_value, formatClock(section.startMs), formatClock(section.endMs))}",
                            Modifier.fillMaxWidth().clickable { draft = section }.padding(vertical = 10.dp)
                        )
                    }
                    // A new section starts at the playhead, without snapping. It ends at the
                    // earliest existing start after the playhead, or at durationMs if there is
                    // none. For example, with starts at 0, 30000 and 60000, a playhead at 45000
                    // gives an end of 60000, while 70000 gives durationMs. sortOrder is one above
                    // the highest present, or 0 when the list is empty. The name starts empty, so
                    // Save stays disabled until a name is typed.
                    OutlinedButton(onClick = {
                        val end = sections.map { it.startMs }.filter { it > positionMs }.minOrNull() ?: durationMs
                        draft = SectionEntity(
                            UUID.randomUUID().toString(), song.id, "", positionMs, end,
                            (sections.maxOfOrNull { it.sortOrder } ?: -1) + 1, sectionColors.first(), false
                        )
                    }) { Text(stringResource(R.string.add_section_here)) }
                } else {
                    SectionForm(song, editing, positionMs, durationMs) { draft = it }
                }
            }
        },
        confirmButton = {
            if (editing == null) {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) }
            } else {
                // Save needs a non-blank name and an end strictly after the start. Only the name
                // is trimmed when the copy goes to onSave.
                TextButton(
                    onClick = {
                        onSave(editing.copy(name = editing.name.trim()))
                        draft = null
                    },
                    enabled = editing.name.isNotBlank() && editing.endMs > editing.startMs
                ) { Text(stringResource(R.string.save_changes)) }
            }
        },
        dismissButton = {
            if (editing != null) {
                Row {
                    // Delete appears only for drafts whose id is already in sections, so a freshly
                    // added draft can only be cancelled.
                    if (sections.any { it.id == editing.id }) {
                        TextButton(onClick = {
                            onDelete(editing)
                            draft = null
                        }) { Text(stringResource(R.string.delete)) }
                    }
                    // Cancel drops the draft without calling anything, which discards every change
                    // made in the form.
                    TextButton(onClick = { draft = null }) { Text(stringResource(R.string.cancel)) }
                }
            }
        }
    )
}

@Composable
private fun SectionForm(song: SongEntity, section: SectionEntity, positionMs: Long, durationMs: Long, onChange: (SectionEntity) -> Unit) {
    // The snap mode defaults to bars and lives only as long as the form. It resets each time a
    // section is opened.
    var snapBeats by remember { mutableStateOf(false) }
    // The beats per bar come from the signature's numerator. "6/8" gives 6, a numerator that is
    // not a number falls back to 4, and "0/4" is raised to 1.
    val beatsPerBar = song.timeSignature.substringBefore('/').trim().toIntOrNull()?.coerceAtLeast(1) ?: 4
    // Without a BPM there is no grid and positions are taken as they are
    val gridMs = song.bpm?.takeIf { it > 0 }?.let { 60_000.0 / it * if (snapBeats) 1 else beatsPerBar }
    // snap rounds to the nearest grid line counted from gridOffsetMs, then clamps the result to
    // 0..durationMs. Example: at 120 BPM in 4/4 a bar is 60000/120*4 = 2000 ms. With an offset of
    // 250 and a playhead of 3400, (3400-250)/2000 = 1.575 rounds to 2, giving 250+4000 = 4250.
    // Without a grid the value is only clamped.
    fun snap(ms: Long): Long {
        val unit = gridMs ?: return ms.coerceIn(0L, durationMs)
        return (song.gridOffsetMs + ((ms - song.gridOffsetMs) / unit).roundToLong() * unit).toLong().coerceIn(0L, durationMs)
    }
    // The name is stored exactly as typed; trimming happens only on save.
    OutlinedTextField(section.name, { onChange(section.copy(name = it)) }, label = { Text(stringResource(R.string.section_name)) }, singleLine = true)
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // A preset chip is highlighted only when the name equals its localized string exactly.
        // Tapping it replaces the whole name.
        listOf(R.string.section_intro, R.string.section_verse, R.string.section_chorus, R.string.section_bridge, R.string.section_outro).forEach {
            val name = stringResource(it)
            FilterChip(section.name == name, { onChange(section.copy(name = name)) }, { Text(name) })
        }
    }
    Text("${stringResource(R.string.section_starts_at)}: ${formatClock(section.startMs)} · ${stringResource(R.string.section_ends_at)}: ${formatClock(section.endMs)}")
    // This warning uses the same condition that disables Save.
    if (section.endMs <= section.startMs) Text(stringResource(R.string.invalid_section_range), color = MaterialTheme.colorScheme.error)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Start and end are set separately. Moving the start past the end leaves an invalid range,
        // which is flagged above and blocks Save until it is fixed.
        OutlinedButton(onClick = { onChange(section.copy(startMs = snap(positionMs))) }) { Text(stringResource(R.string.use_playhead_start)) }
        OutlinedButton(onClick = { onChange(section.copy(endMs = snap(positionMs))) }) { Text(stringResource(R.string.use_playhead_end)) }
    }
    // The bar and beat chips only appear when a grid exists, since snapBeats has no effect without
    // one.
    if (gridMs == null) {
        Text(stringResource(R.string.section_editor_requires_bpm), style = MaterialTheme.typography.bodySmall)
    } else {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(stringResource(R.string.snap_to))
            FilterChip(!snapBeats, { snapBeats = false }, { Text(stringResource(R.string.snap_bar)) })
            FilterChip(snapBeats, { snapBeats = true }, { Text(stringResource(R.string.snap_beat)) })
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The selected swatch gets a 3 dp ring; the others get a zero-width border.
        sectionColors.forEach { argb ->
            Box(
                Modifier.size(28.dp).background(Color(argb.toInt()), CircleShape)
                    .border(if (section.colorArgb == argb) 3.dp else 0.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
                    .clickable { onChange(section.copy(colorArgb = argb)) }
            )
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.section_cue_count), fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.section_cue_count_help), style = MaterialTheme.typography.bodySmall)
        }
        Switch(section.cueCountEnabled, { onChange(section.copy(cueCountEnabled = it)) })
    }
}

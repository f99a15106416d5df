package dev.rallavia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import dev.rallavia.model.SongEntity
import dev.rallavia.ui.components.GridOffsetCalibrator

/**
 * Dialog for editing a song's metadata. [onSave] receives the raw text of every field;
 * the grid offset falls back to the song's stored offset while its field isn't a number.
 */
@Composable
private fun SongMetadataDialog(

    song: SongEntity,

    onDismiss: () -> Unit,


    onSave: (
        newTitle: String,
        newArtist: String,
        newBpm: String,
        newKey: String,
        newSignature: String,
        newGridOffsetMs: String,
        newRivennote: String,
    ) -> Unit,
) {
    // Keyed by song.id, so edits survive recomposition but every field resets to the stored values
    // when a different song is shown. Fields hold raw text so partial input such as "12." is never
    // rejected while typing.
    val titleState = remember(song.id) { mutableStateOf(song.title) }
    val artistState = remember(song.id) { mutableStateOf(song.artist) }
    // A song without a BPM or key starts with an empty field, which onSave then receives as an
    // empty string.
    val bpmState = remember(song.id) { mutableStateOf(song.bpm?.toString() ?: "") }
    val keyState = remember(song.id) { mutableStateOf(song.key ?: "") }
    val signatureState = remember(song.id) { mutableStateOf(song.signature) }
    val gridOffsetMsState = remember(song.id) { mutableStateOf(song.gridOffsetMs.toString()) }
    val notesState = remember(song.id) { mutableStateOf(song.rivennote) }

    // Save only calls onSave with the unvalidated text of every field and doesn't dismiss the
    // dialog itself; parsing and closing are left to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Edit song metadata") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                OutlinedTextField(
                    value = titleState.value,
                    onValueChange = { titleState.value = it },
                    label = { Text("Title") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = artistState.value,
                    onValueChange = { artistState.value = it },
                    label = { Text("Artist") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = bpmState.value,
                    onValueChange = { bpmState.value = it },
                    label = { Text("BPM") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = keyState.value,
                    onValueChange = { keyState.value = it },
                    label = { Text("Key (e.g. Am, C#m)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = signatureState.value,
                    onValueChange = { signatureState.value = it },
                    label = { Text("Time Signature (z.B. 4/4, 6/8)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The offset field holds text, so while it doesn't parse as a whole number the
                // calibrator shows the stored offset, and its changes are written back as text.
                // BPM accepts a comma as decimal separator, so "120,5" becomes 120.5, while blank
                // or non-numeric input passes null.
                GridOffsetCalibrator(
                    currentOffsetMs = song.gridOffsetMs,
                    offsetMs = gridOffsetMsState.value.toLongOrNull() ?: song.gridOffsetMs,
                    onOffsetChange = { gridOffsetMsState.value = it.toString() },
                    enabled = false,
                    bpm = bpmState.value.trim().replace(',', '.').toDoubleOrNull(),
                )
                // Not single-line, so notes may span several lines inside the scrolling column.
                OutlinedTextField(
                    value = notesState.value,
                    onValueChange = { notesState.value = it },
                    label = { Text("Notes") },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            Button(onClick = {
                onSave(
                    titleState.value,
                    artistState.value,
                    bpmState.value,
                    keyState.value,
                    signatureState.value,
                    gridOffsetMsState.value,
                    notesState.value,
                )
            }) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        },
    )
}

/*
 * Hosts two tabs, one for setlists and one for shows, and keeps the chosen tab across recreation.
 * The setlists tab gets all its data and callbacks from the caller. The shows tab collects the
 * shows flow from the view model only while it is shown, and passes the view model's create, save
 * and delete functions down as references. Each tab owns remembered flags that open its dialogs,
 * which are drawn after the list. NameDialog serves both new setlists and new shows. Reordering
 * sends the whole id list with two neighbouring ids swapped.
 */
package dev.rallavia.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.rallavia.R
import dev.rallavia.model.SetlistBundle
import dev.rallavia.model.SetlistEntity
import dev.rallavia.model.SongEntity
import dev.rallavia.show.ShowProject
import dev.rallavia.ui.RallaViaViewModel
import dev.rallavia.ui.createShow
import dev.rallavia.ui.deleteShow
import dev.rallavia.ui.saveShow
import dev.rallavia.ui.shows

/**
 * Setlists (create, select, add songs, reorder, load one, start live) and, in the Shows tab, the
 * shows kept by the view model's show members (the call site passes none of those).
 */
@Composable
fun SetlistsScreen(
    setlists: List<SetlistEntity>,
    songs: List<SongEntity>,
    selectedSetlist: SetlistBundle?,
    onCreateSetlist: (String) -> Unit,
    onSelectSetlist: (String) -> Unit,
    onAddSongs: (List<String>) -> Unit,
    onReorder: (List<String>) -> Unit,
    onLoadSong: (String) -> Unit,
    onStartLive: () -> Unit,
    modifier: Modifier = Modifier,
    rallaViaViewModel: RallaViaViewModel = viewModel()
) {
    // TabRow gets the enum ordinal as its index, so the tab order is the declaration order of
    // ProjectsTab entries.
    var tab by rememberSaveable { mutableStateOf(ProjectsTab.SETLISTS) }
    Column(modifier) {
        TabRow(selectedTabIndex = tab.ordinal) {
            ProjectsTab.entries.forEach { entry ->
                Tab(
                    selected = tab == entry,
                    onClick = { tab = entry },
                    text = { Text(if (entry == ProjectsTab.SHOWS) "Shows" else stringResource(R.string.setlists)) }
                )
            }
        }
        when (tab) {
            ProjectsTab.SETLISTS -> SetlistsTab(
                setlists, songs, selectedSetlist, onCreateSetlist, onSelectSetlist, onAddSongs, onReorder, onLoadSong, onStartLive
            )
            ProjectsTab.SHOWS -> {
                // Collection happens only while the Shows branch is composed, and
                // collectAsStateWithLifecycle also pauses it when the lifecycle drops below
                // STARTED.
                val shows by rallaViaViewModel.shows.collectAsStateWithLifecycle()
                // These references are bound to this view model instance.
                ShowsTab(shows, setlists, rallaViaViewModel::createShow, rallaViaViewModel::saveShow, rallaViaViewModel::deleteShow)
            }
        }
    }
}

@Composable
private fun SetlistsTab(
    setlists: List<SetlistEntity>,
    songs: List<SongEntity>,
    selected: SetlistBundle?,
    onCreateSetlist: (String) -> Unit,
    onSelectSetlist: (String) -> Unit,
    onAddSongs: (List<String>) -> Unit,
    onReorder: (List<String>) -> Unit,
    onLoadSong: (String) -> Unit,
    onStartLive: () -> Unit
) {
    // Both dialog flags use plain remember, so an open dialog closes on recreation.
    var creating by remember { mutableStateOf(false) }
    var adding by remember { mutableStateOf(false) }
    // The first item groups the header and the new-setlist button. The selected setlist's details
    // and songs follow the list of setlists in the same column.
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Text(stringResource(R.string.setlists_subtitle), color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(stringResource(R.string.setlists_count, setlists.size))
            Button(onClick = { creating = true }) { Text(stringResource(R.string.new_setlist)) }
            if (setlists.isEmpty()) Text(stringResource(R.string.setlists_empty_hint))
        }
        // Items are keyed by setlist id, which LazyColumn requires to be unique. The key keeps
        // each item's identity when the list changes.
        items(setlists, key = { it.id }) { setlist ->
            val isSelected = selected?.setlist?.id == setlist.id
            Card(
                Modifier.fillMaxWidth().clickable { onSelectSetlist(setlist.id) },
                colors = if (isSelected) CardDefaults.cardColors(MaterialTheme.colorScheme.primaryContainer) else CardDefaults.cardColors()
            ) {
                Text(setlist.name, Modifier.padding(12.dp), fontWeight = if (isSelected) FontWeight.Bold else null)
            }
        }
        if (selected != null) {
            item {
                Text(selected.setlist.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.setlist_summary, selected.songs.size))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Live start is disabled while the selected setlist has no songs.
                    Button(onClick = onStartLive, enabled = selected.songs.isNotEmpty()) {
                        Text(stringResource(R.string.setlist_live_start))
                    }
                    OutlinedButton(onClick = { adding = true }) { Text(stringResource(R.string.setlist_add_more)) }
                }
                if (selected.songs.isEmpty()) Text(stringResource(R.string.empty_setlist))
            }
            // This is the id order as currently shown. Each move sends a full copy of it, not a
            // single index change.
            val order = selected.songs.map { it.id }
            // Song rows have no key, so they are identified by position.
            itemsIndexed(selected.songs) { index, song ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("${index + 1}. ${song.title}", Modifier.weight(1f))
                    TextButton(onClick = { onLoadSong(song.id) }) { Text(stringResource(R.string.load)) }
                    // Moving up swaps a song with the one before it: for [a, b, c], moving index 2
                    // up sends [a, c, b]. Disabling up on the first row and down on the last row
                    // keeps both indices inside the list.
                    TextButton(onClick = { onReorder(order.swapped(index, index - 1)) }, enabled = index > 0) {
                        Text(stringResource(R.string.arrangement_move_up))
                    }
                    TextButton(onClick = { onReorder(order.swapped(index, index + 1)) }, enabled = index < order.lastIndex) {
                        Text(stringResource(R.string.arrangement_move_down))
                    }
                }
            }
        }
    }
    // The create callback receives the trimmed name, and the dialog then closes.
    if (creating) {
        NameDialog(stringResource(R.string.new_setlist), stringResource(R.string.setlist_name), onDismiss = { creating = false }) {
            onCreateSetlist(it)
            creating = false
        }
    }
    // The candidates are library songs whose id is not already in the selected setlist.
    if (adding && selected != null) {
        AddSongsDialog(songs.filter { song -> selected.songs.none { it.id == song.id } }, onDismiss = { adding = false }) {
            onAddSongs(it)
            adding = false
        }
    }
}

/**
 * This returns a new list with positions a and b swapped and leaves the receiver unchanged. Both
 * indices must be in range, and equal indices give an unchanged copy.
 */
private fun List<String>.swapped(a: Int, b: Int): List<String> =
    toMutableList().also { it[a] = this[b]; it[b] = this[a] }

@Composable
private fun AddSongsDialog(candidates: List<SongEntity>, onDismiss: () -> Unit, onAdd: (List<String>) -> Unit) {
    // The query and the choices start empty each time the dialog opens, because closing it removes
    // it from composition.
    var query by remember { mutableStateOf("") }
    var chosen by remember { mutableStateOf(setOf<String>()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.setlist_add_more)) },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                OutlinedTextField(query, { query = it }, label = { Text(stringResource(R.string.setlist_add_search)) }, singleLine = true)
                // The trimmed query is matched case-insensitively anywhere in the title. A blank
                // query matches every candidate.
                val shown = candidates.filter { it.title.contains(query.trim(), ignoreCase = true) }
                if (shown.isEmpty()) Text(stringResource(R.string.setlist_add_no_candidates))
                shown.forEach { song ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Choices are kept by id apart from the filter, so a song checked and then
                        // hidden by a search is still added.
                        Checkbox(song.id in chosen, { on -> chosen = if (on) chosen + song.id else chosen - song.id })
                        Text(song.title)
                    }
                }
            }
        },
        confirmButton = {
            // Added in library order, the order the songs are listed in
            TextButton(onClick = { onAdd(candidates.map { it.id }.filter { it in chosen }) }, enabled = chosen.isNotEmpty()) {
                Text(stringResource(R.string.setlist_add_more))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    )
}

@Composable
private fun ShowsTab(
    shows: List<ShowProject>,
    setlists: List<SetlistEntity>,
    onCreate: (String) -> Unit,
    onSave: (ShowProject) -> Unit,
    onDelete: (String) -> Unit
) {
    var creating by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<ShowProject?>(null) }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Button(onClick = { creating = true }) { Text("Nuevo show") } }
        // The hint is a separate list item shown only when there are no shows.
        if (shows.isEmpty()) item { Text("Crea un show para agrupar sus setlists.") }
        items(shows, key = { it.id }) { show ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(show.name, fontWeight = FontWeight.Bold)
                    // Names follow the order of setlists, not the order of show.setlistIds. Ids
                    // with no matching setlist are left out.
                    val names = setlists.filter { it.id in show.setlistIds }.joinToString { it.name }
                    // Blank parts are skipped, so a show with no venue, no matching setlists and
                    // no notes gets an empty line.
                    Text(listOf(show.venue, names, show.notes).filter { it.isNotBlank() }.joinToString(" · "))
                    Row {
                        TextButton(onClick = { editing = show }) { Text(stringResource(R.string.edit)) }
                        // Delete calls straight through, with no confirmation step.
                        TextButton(onClick = { onDelete(show.id) }) { Text(stringResource(R.string.delete)) }
                    }
                }
            }
        }
    }
    if (creating) {
        NameDialog("Nuevo show", "Nombre del show", onDismiss = { creating = false }) {
            onCreate(it)
            creating = false
        }
    }
    // The edit dialog stays open as long as editing holds a show, and saving clears it.
    editing?.let { show ->
        ShowEditDialog(show, setlists, onDismiss = { editing = null }) {
            onSave(it)
            editing = null
        }
    }
}

@Composable
private fun ShowEditDialog(show: ShowProject, setlists: List<SetlistEntity>, onDismiss: () -> Unit, onSave: (ShowProject) -> Unit) {
    // The fields are local copies seeded from the show when the dialog opens. Nothing reaches the
    // caller until Save.
    var name by remember { mutableStateOf(show.name) }
    var venue by remember { mutableStateOf(show.venue) }
    var notes by remember { mutableStateOf(show.notes) }
    var setlistIds by remember { mutableStateOf(show.setlistIds) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(show.name) },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                OutlinedTextField(name, { name = it }, label = { Text("Nombre del show") }, singleLine = true)
                OutlinedTextField(venue, { venue = it }, label = { Text("Lugar") }, singleLine = true)
                OutlinedTextField(notes, { notes = it }, label = { Text(stringResource(R.string.notes)) })
                setlists.forEach { setlist ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Checking adds the setlist id and unchecking removes it. The checkbox
                        // reads membership from the local copy.
                        Checkbox(setlist.id in setlistIds, { on ->
                            setlistIds = if (on) setlistIds + setlist.id else setlistIds - setlist.id
                        })
                        Text(setlist.name)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(show.copy(name = name, venue = venue, notes = notes, setlistIds = setlistIds, updatedAtEpochMs = System.currentTimeMillis()))
                },
                enabled = name.isNotBlank()
            ) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    )
}

@Composable
internal fun NameDialog(title: String, label: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // The name starts empty on every opening. Confirm needs a non-blank name and passes it on
    // trimmed.
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(name, { name = it }, label = { Text(label) }, singleLine = true) },
        confirmButton = {
            TextButton(onClick = { onConfirm(name.trim()) }, enabled = name.isNotBlank()) { Text(stringResource(R.string.create)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    )
}

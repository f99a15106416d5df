/*
 * Exposes the application's show list to the view model and forwards create, save and delete
 * requests to it, each on a background IO coroutine that is cancelled with the view model.
 */
package dev.rallavia.ui

import androidx.lifecycle.viewModelScope

import dev.rallavia.RallaViaApplication
import dev.rallavia.show.ShowProject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow

private val RallaViaViewModel.showApp get() = getApplication<RallaViaApplication>()

val RallaViaViewModel.shows: StateFlow<List<ShowProject>>
    get() = showApp.shows.shows

fun RallaViaViewModel.createShow(name: String) {
    // Blank or whitespace-only names are dropped here without any feedback to the caller.
    if (name.isBlank()) return
    viewModelScope.launch(Dispatchers.IO) { showApp.shows.create(name) }
}

fun RallaViaViewModel.saveShow(project: ShowProject) {
    viewModelScope.launch(Dispatchers.IO) { showApp.shows.upsert(project) }
}

fun RallaViaViewModel.deleteShow(showId: String) {
    viewModelScope.launch(Dispatchers.IO) { showApp.shows.remove(showId) }
}

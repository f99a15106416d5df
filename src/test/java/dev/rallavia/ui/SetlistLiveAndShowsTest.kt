/*
 * Drives setlists, live mode and shows through RallaViaViewModel, with three test songs added for
 * each test instance. setlistOfThree creates a setlist, adds all three songs and returns their
 * titles in setlist order, and every test starts from it. Live mode must load the first song and
 * preload the next, stay at index 0 on previous, and crossfade forward. A saved show is read back
 * from its file through a separate ShowStore.
 */
package dev.rallavia.ui

import androidx.test.core.app.ApplicationProvider
import dev.rallavia.RallaViaApplication
import dev.rallavia.addTestSong
import dev.rallavia.resetSettings
import dev.rallavia.show.ShowStore
import dev.rallavia.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SetlistLiveAndShowsTest {
    private val app = ApplicationProvider.getApplicationContext<RallaViaApplication>()
    private val vm = RallaViaViewModel(app).also { app.resetSettings() }
    /**
     * The songs are added in this order, which is the order expected in the new setlist.
     */
    private val songs = listOf("Uno", "Dos", "Tres").map { app.addTestSong(it) }

    private fun setlistOfThree(): List<String> {
        vm.createSetlist("Domingo")
        // Adding targets the selected setlist, so this waits until the newly created one is
        // selected.
        waitFor { vm.selectedSetlist.value != null }
        vm.addSelectedToSetlist(songs.map { it.id })
        waitFor { vm.selectedSetlist.value!!.songs.size == 3 }
        return vm.selectedSetlist.value!!.songs.map { it.title }
    }

    @Test
    fun setlistKeepsItsOrderAndIsReordered() {
        assertEquals(listOf("Uno", "Dos", "Tres"), setlistOfThree())
        // The new order is given as song ids: Tres, Uno, Dos.
        vm.reorderSetlistItems(listOf(songs[2].id, songs[0].id, songs[1].id))
        waitFor { vm.selectedSetlist.value!!.songs.first().title == "Tres" }
        assertEquals(listOf("Tres", "Uno", "Dos"), vm.selectedSetlist.value!!.songs.map { it.title })
    }

    @Test
    fun liveModeLoadsPreloadsAndCrossfadesToTheNextSong() {
        setlistOfThree()
        vm.startSelectedSetlistLive()
        waitFor { vm.player.value.preloadedSongId == songs[1].id }
        assertEquals(songs[0].id, vm.player.value.song?.id)
        // Previous at the first song has nowhere to go
        vm.previousSetlistSong()
        // No state change is expected here, so the assertions check the state without waiting on a
        // condition.
        waitFor { true }
        assertEquals(0, vm.setlistLiveState.value.currentIndex)
        assertEquals(songs[0].id, vm.player.value.song?.id)

        vm.nextSetlistSong()
        waitFor { vm.player.value.song?.id == songs[1].id }
        // The crossfade is checked as soon as the second song is current.
        assertTrue(vm.player.value.crossfadeInProgress)
        waitFor { vm.player.value.preloadedSongId == songs[2].id }
        assertEquals(1, vm.setlistLiveState.value.currentIndex)
    }

    @Test
    fun showSavedWithASetlistAndASongReadsBackFromItsFile() {
        setlistOfThree()
        vm.createShow("Gira")
        waitFor { vm.shows.value.isNotEmpty() }
        val setlistId = vm.selectedSetlist.value!!.setlist.id
        vm.saveShow(vm.shows.value.single().copy(setlistIds = listOf(setlistId), standaloneSongIds = listOf(songs[0].id)))
        waitFor { vm.shows.value.single().setlistIds.isNotEmpty() }
        // A new ShowStore on filesDir reads the saved file, apart from the view model's own copy.
        val read = ShowStore(app.filesDir).shows.value.single()
        assertEquals("Gira", read.name)
        assertEquals(listOf(setlistId), read.setlistIds)
        assertEquals(listOf(songs[0].id), read.standaloneSongIds)
    }
}

/*
 * Unloads audio after a song delete, using the same call as library restore.
 */
package dev.rallavia.ui

suspend fun RallaViaViewModel.unloadAudioAfterSongDelete() {
        app.audio.unloadForLibraryRestore()
    }

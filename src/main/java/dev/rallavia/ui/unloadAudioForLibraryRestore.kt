/*
 * Passes straight through to the audio object's unloadForLibraryRestore as a suspending call.
 */
package dev.rallavia.ui

suspend fun RallaViaViewModel.unloadAudioForLibraryRestore() { app.audio.unloadForLibraryRestore() }

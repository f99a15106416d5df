/*
 * Delegates unloading for a library restore to the app's audio component.
 */
package dev.rallavia.ui

private suspend fun RallaViaViewModel.unloadForLibraryRestore() = app.audio.unloadForLibraryRestore()

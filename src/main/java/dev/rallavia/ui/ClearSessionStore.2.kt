package dev.rallavia.ui

/**
 * The return type follows sessionStore.clear(), and no view-model state is reset here.
 */
suspend fun RallaViaViewModel.clearSessionStore() = app.sessionStore.clear()

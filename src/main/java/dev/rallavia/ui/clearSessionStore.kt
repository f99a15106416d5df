/*
 * Empties the app's session store through its suspending clear call.
 */
package dev.rallavia.ui

suspend fun RallaViaViewModel.clearSessionStore() {
        app.sessionStore.clear()
    }

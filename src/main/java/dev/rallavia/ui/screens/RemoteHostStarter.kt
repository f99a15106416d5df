package dev.rallavia.ui.screens

import androidx.compose.runtime.MutableState
import dev.rallavia.RallaViaApplication

internal fun startRemoteHost(
    app: RallaViaApplication,
    localError: MutableState<String?>
) {
    // Start can refuse. The host's state then explains why.
    val accepted = app.remoteHost.start()
    if (!accepted) {
        // The fixed fallback message is used when the host recorded no error.
        localError.value = app.remoteHost.state.value.lastError ?: "No se pudo iniciar Host."
    }
}

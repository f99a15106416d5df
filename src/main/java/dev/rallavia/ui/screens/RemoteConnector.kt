package dev.rallavia.ui.screens

import androidx.compose.runtime.MutableState
import dev.rallavia.RallaViaApplication

internal fun connectRemoteHost(
    app: RallaViaApplication,
    endpoint: MutableState<String>,
    pairingCode: MutableState<String>,
    localError: MutableState<String?>
) {
    // Only the endpoint is trimmed. The pairing code is passed exactly as typed.
    val result = app.remoteClient.connect(
        endpoint = endpoint.value.trim(),
        pairingCode = pairingCode.value
    )
    // Success leaves any earlier error in place. A failure without a message sets null.
    result.exceptionOrNull()?.let { failure ->
        localError.value = failure.message
    }
}

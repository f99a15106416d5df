package dev.rallavia.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import dev.rallavia.RallaViaApplication
import dev.rallavia.remote.RemoteClientStatus
import dev.rallavia.remote.TrustedRemoteHost
import dev.rallavia.ui.theme.RallaViaColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private fun CoroutineScope.onConnectClicked(
    localErrorState: MutableState<String?>,
    app: RallaViaApplication,
    endpointState: MutableState<String>,
    pairingCodeState: MutableState<String>,
) {
    // The old error is cleared before the new attempt starts, so a stale message is not shown
    // while it runs.
    localErrorState.value = null
    // The connect work runs on the IO dispatcher, off the caller's thread.
    launch(Dispatchers.IO) {
        connectRemoteSuspend(
            app = app,
            endpointState = endpointState,
            pairingCodeState = pairingCodeState,
            localErrorState = localErrorState,
        )
    }
}

/**
 * Fills the endpoint field from a trusted host, clears the pairing code and reconnects to it.
 */
private fun onTrustedHostSelected(
    trusted: TrustedRemoteHost,
    app: RallaViaApplication,
    endpointState: MutableState<String>,
    pairingCodeState: MutableState<String>,
) {
    endpointState.value = trusted.endpoint.label
    pairingCodeState.value = ""
    app.remoteClient.reconnectTrusted(trusted)
}

private fun CoroutineScope.onTrustedHostAction(
    app: RallaViaApplication,
    trusted: TrustedRemoteHost,
    trustedHostsState: MutableState<List<TrustedRemoteHost>>,
) {
    launch(Dispatchers.IO) {
        refreshTrustedHosts(app = app, trusted = trusted, trustedHostsState = trustedHostsState)
    }
}

/**
 * This is null on success, and also on a failure whose exception has no message.
 */
private fun commandError(result: Result<*>): String? = result.exceptionOrNull()?.message

@Composable
private fun remoteStatusColor(status: RemoteClientStatus): Color = when (status) {
    RemoteClientStatus.CONNECTED -> RallaViaColors.mint
    RemoteClientStatus.ERROR -> MaterialTheme.colorScheme.error
    // All three in-progress states share one colour.
    RemoteClientStatus.CONNECTING, RemoteClientStatus.PAIRING, RemoteClientStatus.RECONNECTING -> RallaViaColors.amber
    RemoteClientStatus.DISCONNECTED -> MaterialTheme.colorScheme.onSurfaceVariant
}

private fun remoteStatusLabel(status: RemoteClientStatus): String = when (status) {
    RemoteClientStatus.DISCONNECTED -> "DESCONECTADO"
    RemoteClientStatus.CONNECTING -> "CONECTANDO…"
    RemoteClientStatus.PAIRING -> "AUTORIZANDO…"
    RemoteClientStatus.CONNECTED -> "CONECTADO"
    RemoteClientStatus.RECONNECTING -> "RECONECTANDO…"
    RemoteClientStatus.ERROR -> "ERROR"
}

/**
 * Negative input is clamped to zero and minutes are not wrapped into hours, so 3725000 ms gives
 * "62:05" and -500 ms gives "0:00".
 */
private fun formatRemoteClock(ms: Long): String {
    val totalSeconds = ms.coerceAtLeast(0L) / 1000L
    val m = totalSeconds / 60L
    val s = totalSeconds % 60L
    return String.format("%d:%02d", m, s)
}

package dev.rallavia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.rallavia.RallaViaApplication
import dev.rallavia.ui.components.RallaViaMetric
import dev.rallavia.ui.components.RallaViaPill
import dev.rallavia.ui.theme.RallaViaColors
import dev.rallavia.ui.theme.RallaViaSpacing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Host status column of the remote settings screen: the title, the host state,
// the pairing code, the endpoint list and the control and error buttons.
@Composable
fun RemoteSettingsPanel(modifier: Modifier = Modifier) {
    // Throws ClassCastException wherever the application object is not RallaViaApplication, such
    // as a host without that application class.
    val app = LocalContext.current.applicationContext as RallaViaApplication
    val scope = rememberCoroutineScope()
    val authorizedDevices by app.repository.observeAuthorizedDevices()
        .collectAsState(initial = emptyList())
    // collectAsState() without an initial value works only on a StateFlow, so the first frame
    // already has the current host state and control flag.
    val host by app.remoteHost.state.collectAsState()
    val hostControl by app.remoteHost.controlEnabled.collectAsState()
    var localError by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(RallaViaSpacing.lg)
    ) {
        Panel {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "Remote / LAN",
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Black
                        )
                        Text(
                            "Host es autoritativo. El control remoto solo existe cuando se habilita aquí localmente.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // Shows the control flag even while the host is stopped, so "CONTROL ON" can
                    // appear with no server running.
                    RallaViaPill(
                        text = if (hostControl) "CONTROL ON" else "READ ONLY",
                        color = if (hostControl) RallaViaColors.amber else RallaViaColors.violet
                    )
                }
                Text(
                    "HOST",
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Black
                )
                if (host.running) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        RallaViaMetric(
                            label = "CLIENTES",
                            value = host.connectedClients.toString(),
                            color = RallaViaColors.mint,
                            modifier = Modifier.weight(1f)
                        )
                        RallaViaMetric(
                            label = "PUERTO",
                            value = host.port.toString(),
                            modifier = Modifier.weight(1f)
                        )
                    }
                    Text("Código de pairing", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(
                        host.pairingCode,
                        style = MaterialTheme.typography.headlineMedium,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Black
                    )
                    // Keyed only on port and running, so the address list is read once per start
                    // or port change. A Wi-Fi change while the host keeps the same port leaves
                    // this list stale until one of those keys changes.
                    val endpoints = remember(host.port, host.running) { app.remoteHost.endpointLabels() }
                    // An empty list means no LAN IPv4 address was found, which is reported instead
                    // of leaving the endpoint section blank.
                    if (endpoints.isEmpty()) {
                        Text(
                            "No se encontró una dirección IPv4 LAN. Revisa Wi‑Fi.",
                            color = RallaViaColors.amber
                        )
                    } else {
                        Text("En el Remote usa:", fontWeight = FontWeight.SemiBold)
                        endpoints.forEach { endpoint ->
                            Text(
                                endpoint,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    if (hostControl) {
                        Text(
                            "CONTROL REMOTO ARMADO: los clientes autorizados pueden operar transporte, secciones y Pads.",
                            color = RallaViaColors.amber,
                            fontWeight = FontWeight.Bold
                        )
                        // Only asks for the change. The button swaps when controlEnabled emits the
                        // new value and this panel recomposes.
                        OutlinedButton(
                            onClick = { app.remoteHost.setControlEnabled(false) },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Apagar control remoto") }
                    } else {
                        Button(
                            onClick = { app.remoteHost.setControlEnabled(true) },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Encender control remoto") }
                    }
                    // Runs on IO in the composition scope. Any change shows up only through the
                    // state flow collected above, not through a return value.
                    OutlinedButton(
                        onClick = { scope.launch(Dispatchers.IO) { app.remoteHost.refreshState() } },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Actualizar snapshot del host") }
                } else {
                    Button(
                        onClick = {
                            localError = null
                            scope.launch(Dispatchers.IO) {
                                // start() runs on the IO dispatcher, off the main thread. A false
                                // result becomes the local error message. The coroutine belongs to
                                // this composition's scope, so leaving the screen cancels a start
                                // still in progress.
                                val ok = app.remoteHost.start()
                                if (!ok) {
                                    localError = "No se pudo habilitar la red local. Reintenta o revisa Wi‑Fi."
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Habilitar servidor local") }
                    Text(
                        "La red está fuera de la ruta crítica de audio; perder Wi‑Fi no detiene el show.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Sits outside the running check, so a host error stays visible in both the
                // running and stopped layouts.
                host.lastError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }

    }
}

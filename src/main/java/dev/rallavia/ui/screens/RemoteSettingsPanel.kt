/*
 * Builds the Remote / LAN settings screen, which covers both ends of a link. On the host side it
 * starts and stops the local server, arms or disarms remote control, and lets authorized clients
 * be revoked. On the client side it pairs with a host, mirrors that host's snapshot, sends
 * transport, section, pad and mixer commands, and lists trusted hosts. Every screen reads the
 * flows exposed by app.remoteHost and app.remoteClient and writes nothing back except through
 * their methods. Blocking calls such as start, connect and forget are launched on Dispatchers.IO.
 * Each command's Result is turned into an error string held in Compose state.
 */
package dev.rallavia.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.rallavia.RallaViaApplication
import dev.rallavia.model.OutputBus
import dev.rallavia.model.StereoRoute
import dev.rallavia.pad.PadKey
import dev.rallavia.remote.RemoteClient
import dev.rallavia.remote.RemoteClientController
import dev.rallavia.remote.RemoteClientStatus
import dev.rallavia.remote.RemoteEndpoint
import dev.rallavia.remote.TrustedRemoteHost
import dev.rallavia.ui.components.RallaViaMetric
import dev.rallavia.ui.components.RallaViaPanel
import dev.rallavia.ui.components.RallaViaPill
import dev.rallavia.ui.theme.RallaViaColors
import dev.rallavia.ui.theme.RallaViaSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Settings panel for hosting a remote session and connecting to one as a client.
// The host column (the title, the host state, the pairing code, the endpoint list and the
// control and error buttons) above the client body.
@Composable
fun RemoteSettingsPanel(modifier: Modifier = Modifier) {
    // Throws ClassCastException wherever the application object is not RallaViaApplication, such
    // as a host without that application class.
    val app = LocalContext.current.applicationContext as RallaViaApplication
    // Coroutines launched from this scope are cancelled when the panel leaves composition, which
    // includes a connect or start still running on IO.
    val scope = rememberCoroutineScope()
    // Host state is collected with plain collectAsState, so it keeps updating regardless of
    // lifecycle, unlike the client flow below.
    val host by app.remoteHost.state.collectAsState()
    val hostControl by app.remoteHost.controlEnabled.collectAsState()
    // Holds only the host-side start failure message; the client body keeps its own error in the
    // separate state created below.
    var localError by remember { mutableStateOf<String?>(null) }
    // The client flow is collected only while the lifecycle is at least STARTED.
    val clientState = app.remoteClient.state.collectAsStateWithLifecycle()
    // The same State object is read here through delegation and also passed whole to the content
    // composable, so both observe one subscription.
    val client by clientState
    // Form text and the pairing code live here rather than in the content composable, so the
    // helper functions can read and write them through MutableState.
    val endpoint = remember { mutableStateOf("") }
    val pairingCode = remember { mutableStateOf("") }
    // Holds the last client failure, shown in red under the client status.
    val error = remember { mutableStateOf<String?>(null) }
    // Starts empty and is filled asynchronously, so the trusted-host list is blank for the first
    // frames.
    val trustedHosts = remember { mutableStateOf<List<TrustedRemoteHost>>(emptyList()) }
    // Reload the trusted host list whenever the client connection changes.
    LaunchedEffect(client.connected, client.sessionToken, client.endpoint) {
        // A key change cancels any load still in flight and starts a new one, so only the latest
        // result is assigned.
        trustedHosts.value = withContext(Dispatchers.IO) { loadTrustedHosts(app) }
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(RallaViaSpacing.lg)
    ) {
        // Host section: a title row with the control pill, then either the running details or the
        // start button, then any errors.
        RallaViaPanel {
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
                    // Mirrors controlEnabled, the same flag the arm and disarm buttons below
                    // toggle.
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
                // Only host.running decides between the detail view and the start button, so the
                // UI switches once the state flow reports the change.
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
                    // Recomputed only when the port or the running flag changes. A network change
                    // with the same port keeps the old list until one of those keys moves.
                    val endpoints = remember(host.port, host.running) { app.remoteHost.endpointLabels() }
                    if (endpoints.isEmpty()) {
                        Text(
                            "No se encontró una dirección IPv4 LAN. Revisa Wi‑Fi.",
                            color = RallaViaColors.amber
                        )
                    } else {
                        Text("En el Remote usa:", fontWeight = FontWeight.SemiBold)
                        // Inside this lambda, endpoint is the label String and shadows the outer
                        // endpoint MutableState.
                        endpoints.forEach { endpoint ->
                            Text(
                                endpoint,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    // One button is shown at a time: disarm while control is on, arm while it is
                    // off. Each calls setControlEnabled with the opposite value.
                    if (hostControl) {
                        Text(
                            "CONTROL REMOTO ARMADO: los clientes autorizados pueden operar transporte, secciones y Pads.",
                            color = RallaViaColors.amber,
                            fontWeight = FontWeight.Bold
                        )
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
                    // Stopping drops every client and its trust; the next start shows a new code
                    // and port.
                    OutlinedButton(
                        onClick = { scope.launch(Dispatchers.IO) { stopRemoteHost(app) } },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Detener servidor local") }
                } else {
                    // Clears the previous message first, then starts the server on IO; only a
                    // false return from start writes a new message.
                    Button(
                        onClick = {
                            localError = null
                            scope.launch(Dispatchers.IO) {
                                val ok = app.remoteHost.start()
                                if (!ok) {
                                    // Written from the IO coroutine. A later successful start does
                                    // not clear it until the button is pressed again.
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
                // Two independent error lines: the host's own lastError from its state, and this
                // panel's start-failure text. Both can show at once.
                host.lastError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                localError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
        RallaViaPanel {
            // State holders are passed rather than values, so the content and the helpers it calls
            // can write the endpoint, code, error and trusted list.
            RemoteSettingsPanelContent(scope, app, clientState, endpoint, pairingCode, error, trustedHosts)
        }
    }
}

/**
 * This no-argument overload stacks the settings panel, the authorized-remotes panel and the mixer
 * panel. The last two return early and draw nothing unless a host is running with authorized
 * clients, or control and a mixer catalog are available.
 */
@Composable
fun RemoteSettingsPanel() {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        RemoteSettingsPanel(Modifier.fillMaxWidth())
        RemoteHostSecurityPanel(Modifier.fillMaxWidth())
        RemoteMixerControlPanel(Modifier.fillMaxWidth())
    }
}

// Body of the RemoteSettingsPanel screen: lays out the connection, transport,
// section, pad and trusted-host controls.
@Composable
private fun RemoteSettingsPanelContent(
    scope: CoroutineScope,
    app: RallaViaApplication,
    clientState: State<RemoteClient.State>,
    endpointState: MutableState<String>,
    pairingCodeState: MutableState<String>,
    localErrorState: MutableState<String?>,
    trustedHostsState: MutableState<List<TrustedRemoteHost>>,
) {
    val client by clientState
    var endpoint by endpointState
    var pairingCode by pairingCodeState
    var localError by localErrorState
    var trustedHosts by trustedHostsState

    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(text = "REMOTE CLIENT", fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelLarge)
                // Label and color come from the two exhaustive when functions below, so a new
                // RemoteClientStatus value must be added to both.
                Text(
                    text = remoteStatusLabel(client.status),
                    color = remoteStatusColor(client.status),
                    fontWeight = FontWeight.Bold,
                )
            }
            // The pill appears only once a hostName is known. It reads CONTROL only when the
            // snapshot explicitly reports remoteControlEnabled == true; a missing snapshot shows
            // VIEW.
            client.hostName?.let { hostName ->
                RallaViaPill(
                    text = if (client.snapshot?.remoteControlEnabled == true) "CONTROL" else "VIEW",
                    color = if (client.snapshot?.remoteControlEnabled == true) RallaViaColors.amber else RallaViaColors.mint,
                )
            }
        }

        // The pairing form is hidden while connected and also while RECONNECTING, so during
        // reconnection the user sees the endpoint and DISCONNECT instead.
        if (!client.connected && client.status != RemoteClientStatus.RECONNECTING) {
            OutlinedTextField(
                value = endpoint,
                onValueChange = { endpoint = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Endpoint de pareo local") },
                placeholder = { Text("192.168.1.20:49101") },
            )
            // Non-digits are dropped before truncation, so pasting "12-34 567" yields "123456".
            OutlinedTextField(
                value = pairingCode,
                onValueChange = { pairingCode = it.filter(Char::isDigit).take(6) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Código de pareo") },
                supportingText = { Text("Código de 6 dígitos visible en el Host.") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            // The button is disabled while the endpoint is blank or a connect or pairing is in
            // progress. Code length and endpoint format are checked only on click, and an early
            // return leaves the validation message in localError.
            Button(
                onClick = {
                    val targetEndpoint = endpoint.trim()
                    val code = pairingCode.filter(Char::isDigit)
                    localError = when {
                        // The code is checked before the endpoint, so only one message is shown at
                        // a time. The request goes out only when endpointError returns null
                        // for the trimmed endpoint.
                        code.length != 6 -> "El código de pareo es de 6 dígitos numéricos."
                        else -> endpointError(targetEndpoint)
                    }
                    if (localError != null) return@Button
                    // Pairing is a connect with the code. A rejected endpoint becomes localError,
                    // while a failure the client reports itself appears through client.lastError.
                    scope.onConnectClicked(localErrorState, app, endpointState, pairingCodeState)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = endpoint.isNotBlank() && client.status != RemoteClientStatus.CONNECTING && client.status != RemoteClientStatus.PAIRING,
            ) {
                Text("PAIR")
            }
        } else {
            client.endpoint?.let { connectedEndpoint ->
                Text(text = connectedEndpoint.label, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // disconnect runs directly on the main thread inside the click handler, with no
            // coroutine.
            OutlinedButton(onClick = remoteDisconnectAction(app.remoteClient), modifier = Modifier.fillMaxWidth()) {
                Text("DISCONNECT")
            }
        }

        // Client-reported errors and this form's own errors are separate lines, so a stale client
        // error can sit above a new local one.
        client.lastError?.let { error ->
            Text(text = error, color = MaterialTheme.colorScheme.error)
        }
        localError?.let { error ->
            Text(text = error, color = MaterialTheme.colorScheme.error)
        }

        // Everything below needs a snapshot. Before the first one arrives, only the status, form
        // and error lines are shown.
        client.snapshot?.let { snapshot ->
            Column(
                Modifier.fillMaxWidth().padding(top = 4.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                Text(
                    text = snapshot.songTitle ?: "Sin canción cargada",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // For example, positions of 65000 and 180000 ms render as "1:05 / 3:00" followed
                // by the engine state's string form.
                Text(
                    text = "${formatRemoteClock(snapshot.positionMs)} / ${formatRemoteClock(snapshot.durationMs)}  ·  ${snapshot.engineState}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                snapshot.sectionName?.let { sectionName ->
                    Text("Sección: $sectionName")
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Truncates rather than rounds: 0.876 shows as 87%, and a volume of 1.25 shows
                    // 125%.
                    RallaViaMetric(
                        label = "MASTER",
                        value = "${(snapshot.masterVolume * 100).toInt()}%",
                        modifier = Modifier.weight(1f),
                    )
                    RallaViaMetric(
                        label = "PADS",
                        value = snapshot.padActiveVoices.toString(),
                        modifier = Modifier.weight(1f),
                    )
                    RallaViaMetric(
                        label = "CLICK",
                        value = if (snapshot.clickEnabled) "ON" else "OFF",
                        modifier = Modifier.weight(1f),
                    )
                    RallaViaMetric(
                        label = "GUIDE",
                        value = if (snapshot.guideEnabled) "ON" else "OFF",
                        modifier = Modifier.weight(1f),
                    )
                }
                // Live controls are drawn only when the snapshot says the host allows them;
                // otherwise the notice in the else branch is shown.
                if (snapshot.remoteControlEnabled) {
                    Text("LIVE CONTROL", color = RallaViaColors.amber, fontWeight = FontWeight.Black)
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each command returns a Result at once. commandError turns success into
                        // null, so every press also clears the previous local error.
                        Button(
                            onClick = { localError = commandError(app.remoteClient.playPause()) },
                            modifier = Modifier.weight(1f),
                        ) { Text(if (snapshot.playing) "PAUSE" else "PLAY") }
                        OutlinedButton(
                            onClick = { localError = commandError(app.remoteClient.stop()) },
                            modifier = Modifier.weight(1f),
                        ) { Text("STOP") }
                        OutlinedButton(
                            onClick = { localError = commandError(app.remoteClient.stopAll()) },
                            modifier = Modifier.weight(1f),
                        ) { Text("STOP ALL") }
                    }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Sends the negation of the last reported value, so the toggle target is
                        // always derived from the host's snapshot, not from a local flag.
                        OutlinedButton(
                            onClick = { localError = commandError(app.remoteClient.setClick(!snapshot.clickEnabled)) },
                            modifier = Modifier.weight(1f),
                        ) { Text(if (snapshot.clickEnabled) "CLICK OFF" else "CLICK ON") }
                        OutlinedButton(
                            onClick = { localError = commandError(app.remoteClient.setGuide(!snapshot.guideEnabled)) },
                            modifier = Modifier.weight(1f),
                        ) { Text(if (snapshot.guideEnabled) "GUIDE OFF" else "GUIDE ON") }
                        OutlinedButton(
                            onClick = { localError = commandError(app.remoteClient.stopPads()) },
                            modifier = Modifier.weight(1f),
                        ) { Text("STOP PADS") }
                    }

                    val catalog = client.catalog
                    // The songId check keeps a catalog left over from a previous song from
                    // offering its section chips against the current snapshot.
                    if (catalog != null && catalog.songId == snapshot.songId && catalog.sections.isNotEmpty()) {
                        Text("SECCIONES", fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelLarge)
                        Row(
                            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(7.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            catalog.sections.forEach { section ->
                                FilterChip(
                                    selected = section.id == snapshot.sectionId,
                                    onClick = { localError = commandError(app.remoteClient.selectSection(section.id)) },
                                    label = { Text(section.name) },
                                )
                            }
                        }
                    }

                    // Unlike sections, pads are not tied to the snapshot's songId; only a
                    // non-empty pad list is required.
                    if (catalog != null && catalog.pads.isNotEmpty()) {
                        Text("PADS", fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelLarge)
                        catalog.pads.forEach { pad ->
                            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                Row(
                                    Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    Text(text = pad.name, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                                    RallaViaPill(
                                        text = if (pad.prepared) "READY" else "COLD",
                                        color = if (pad.prepared) RallaViaColors.mint else RallaViaColors.amber,
                                    )
                                }
                                Row(
                                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    // One chip per PadKey entry. The selected chip is the one
                                    // whose enum name equals the pad's selectedKey string, and
                                    // tapping any chip triggers the pad in that key.
                                    PadKey.entries.forEach { key ->
                                        FilterChip(
                                            selected = pad.selectedKey == key.name,
                                            onClick = { localError = commandError(app.remoteClient.triggerPad(pad.id, key)) },
                                            label = { Text(key.displayLabel) },
                                        )
                                    }
                                }
                                // The button label truncates the pad name to 24 characters, so
                                // "Ambient Pad Long Name Here" becomes "STOP Ambient Pad Long Name
                                // H".
                                OutlinedButton(
                                    onClick = { localError = commandError(app.remoteClient.stopPad(pad.id)) },
                                    modifier = Modifier.fillMaxWidth(),
                                ) { Text("STOP ${pad.name.take(24)}") }
                            }
                        }
                    }
                } else {
                    Text(
                        text = "El Host no ha habilitado control remoto.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }

        // Only rejected commands produce a line; an accepted result shows nothing, and a rejection
        // without a message falls back to the generic text.
        client.lastCommandResult?.let { result ->
            if (!result.accepted) {
                Text(
                    text = result.message ?: "El Host rechazó el comando.",
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }

        // Trusted hosts are listed only while disconnected. With the RECONNECTING state above, the
        // list stays hidden whenever connected is true.
        if (!client.connected && trustedHosts.isNotEmpty()) {
            Text("Hosts confiables", fontWeight = FontWeight.SemiBold)
            trustedHosts.forEach { host ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The endpoint field is filled from the host and the code is cleared, so the
                    // form reflects this host if the connection later drops back to it.
                    // reconnectTrusted is called directly, outside the coroutine scope.
                    TextButton(
                        onClick = { onTrustedHostSelected(host, app, endpointState, pairingCodeState) },
                        modifier = Modifier.weight(1f),
                    ) { Text("${host.hostName} · ${host.endpoint.label}") }
                    // The local list is re-read from the client once the endpoint is forgotten.
                    TextButton(
                        onClick = { scope.onForgetTrustedHost(app, host, trustedHostsState) },
                    ) { Text("FORGET") }
                }
            }
        }
    }
}

/**
 * Clears the error before launching, then runs the blocking connect on IO; any failure message is
 * written back into the same localError state.
 */
private fun CoroutineScope.onConnectClicked(
    localErrorState: MutableState<String?>,
    app: RallaViaApplication,
    endpointState: MutableState<String>,
    pairingCodeState: MutableState<String>,
) {
    localErrorState.value = null
    launch(Dispatchers.IO) {
        connectRemoteHost(
            app = app,
            endpoint = endpointState,
            pairingCode = pairingCodeState,
            localError = localErrorState,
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

/**
 * Runs the forget and the reload off the main thread, then replaces the list state with whatever
 * the client reports afterward.
 */
private fun CoroutineScope.onForgetTrustedHost(
    app: RallaViaApplication,
    trusted: TrustedRemoteHost,
    trustedHostsState: MutableState<List<TrustedRemoteHost>>,
) {
    launch(Dispatchers.IO) {
        forgetTrustedHost(app = app, trusted = trusted, trustedHosts = trustedHostsState)
    }
}

/**
 * Success maps to null. A failure maps to the exception's message, which is also null when the
 * exception carries none, so such a failure shows no text.
 */
private fun commandError(result: Result<*>): String? = result.exceptionOrNull()?.message

/**
 * Exhaustive over RemoteClientStatus: green for connected, error red, amber for the three
 * in-progress states and muted for disconnected.
 */
@Composable
private fun remoteStatusColor(status: RemoteClientStatus): Color = when (status) {
    RemoteClientStatus.CONNECTED -> RallaViaColors.mint
    RemoteClientStatus.ERROR -> MaterialTheme.colorScheme.error
    RemoteClientStatus.CONNECTING, RemoteClientStatus.PAIRING, RemoteClientStatus.RECONNECTING -> RallaViaColors.amber
    RemoteClientStatus.DISCONNECTED -> MaterialTheme.colorScheme.onSurfaceVariant
}

/**
 * Exhaustive mapping to fixed Spanish labels; the three in-progress states end with an ellipsis.
 */
private fun remoteStatusLabel(status: RemoteClientStatus): String = when (status) {
    RemoteClientStatus.DISCONNECTED -> "DESCONECTADO"
    RemoteClientStatus.CONNECTING -> "CONECTANDO…"
    RemoteClientStatus.PAIRING -> "AUTORIZANDO…"
    RemoteClientStatus.CONNECTED -> "CONECTADO"
    RemoteClientStatus.RECONNECTING -> "RECONECTANDO…"
    RemoteClientStatus.ERROR -> "ERROR"
}

/**
 * Negative input is clamped to zero, and minutes never roll into hours: 125500 ms gives 125 s, so
 * 2 and 5, which prints "2:05"; 3725000 ms prints "62:05".
 */
private fun formatRemoteClock(ms: Long): String {
    val totalSeconds = ms.coerceAtLeast(0L) / 1000L
    val m = totalSeconds / 60L
    val s = totalSeconds % 60L
    return String.format("%d:%02d", m, s)
}

// Null when the text parses as host:port; the error text otherwise.
private fun endpointError(endpoint: String): String? =
    if (RemoteEndpoint.parse(endpoint) == null) "Usa una dirección como host:puerto." else null

/**
 * Reads the endpoint trimmed and the pairing code as stored, since the text field has already
 * filtered it to digits. On success nothing is written, so localError keeps whatever the caller
 * set before.
 */
internal fun connectRemoteHost(
    app: RallaViaApplication,
    endpoint: MutableState<String>,
    pairingCode: MutableState<String>,
    localError: MutableState<String?>
) {
    val result = app.remoteClient.connect(
        endpointText = endpoint.value.trim(),
        pairingCode = pairingCode.value
    )
    result.exceptionOrNull()?.let { failure ->
        localError.value = failure.message
    }
}

/**
 * Returns a bound reference to the controller's disconnect, usable directly as an onClick.
 */
internal fun remoteDisconnectAction(
    controller: RemoteClientController
): () -> Unit = controller::disconnect

/**
 * Prefers the host's own lastError from its current state and falls back to the generic message
 * only when that is null.
 */
internal fun startRemoteHost(
    app: RallaViaApplication,
    localError: MutableState<String?>
) {
    val accepted = app.remoteHost.start()
    if (!accepted) {
        localError.value = app.remoteHost.state.value.lastError ?: "No se pudo iniciar Host."
    }
}

/**
 * Blocking call; the panel invokes it inside a coroutine on Dispatchers.IO.
 */
internal fun stopRemoteHost(app: RallaViaApplication) {
    app.remoteHost.stop()
}

/**
 * Called on Dispatchers.IO from the LaunchedEffect in RemoteSettingsPanel.
 */
internal fun loadTrustedHosts(app: RallaViaApplication): List<TrustedRemoteHost> =
    app.remoteClient.trustedHosts()

/**
 * The list is re-read from the client after forgetting rather than filtered locally, so the UI
 * shows the client's own view of the trusted set.
 */
internal fun forgetTrustedHost(
    app: RallaViaApplication,
    trusted: TrustedRemoteHost,
    trustedHosts: MutableState<List<TrustedRemoteHost>>
) {
    app.remoteClient.forget(trusted.endpoint)
    trustedHosts.value = app.remoteClient.trustedHosts()
}

/**
 * Lists the clients the running host has authorized, each with a revoke button. The panel draws
 * nothing while the host is stopped or the list is empty. The online pill reflects each client's
 * connected flag, and REVOCAR passes that client's clientKey to revokeClient.
 */
@Composable
fun RemoteHostSecurityPanel(modifier: Modifier = Modifier) {
    // The cast throws ClassCastException unless the application class is RallaViaApplication.
    val app = LocalContext.current.applicationContext as RallaViaApplication
    val host by app.remoteHost.state.collectAsStateWithLifecycle()
    // This early return skips the whole panel, including its accent frame, so no empty box is left
    // behind.
    if (!host.running || host.authorizedClients.isEmpty()) return

    RallaViaPanel(modifier = modifier, accent = RallaViaColors.amber) {
        Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
            Text("REMOTES AUTORIZADOS", fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelLarge)
            Text("La autorización dura solo durante esta sesión del Host. Puedes revocar un dispositivo sin detener el show.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            host.authorizedClients.forEach { client ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(client.clientName, fontWeight = FontWeight.Bold)
                        Text(client.address, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    RallaViaPill(if (client.connected) "ONLINE" else "TRUSTED", if (client.connected) RallaViaColors.mint else RallaViaColors.amber)
                    // The click lambda is remembered per app and client pair, so recomposition
                    // reuses it until that client entry changes.
                    OutlinedButton(onClick = remember(app, client) { { app.remoteHost.revokeClient(client.clientKey) } }) { Text("REVOCAR") }
                }
            }
        }
    }
}

// Client side of the remote mixer: drawn only while the Host allows control and has sent its mixer
// catalog. Volume and pan go through the client's 50 ms coalescing; the toggles are sent at once.
@Composable
fun RemoteMixerControlPanel(modifier: Modifier = Modifier) {
    // As in the other panels, the application context is cast to RallaViaApplication.
    val app = LocalContext.current.applicationContext as RallaViaApplication
    val client by app.remoteClient.state.collectAsStateWithLifecycle()
    // Declared before the early return, so this remember call runs on every composition whether or
    // not the panel is drawn.
    var localError by remember { mutableStateOf<String?>(null) }
    // Copied to a local value so the null check below smart-casts it for the rest of the function.
    val mixer = client.mixerCatalog
    if (!client.controlAvailable || mixer == null) return
    val remote = app.remoteClient

    RallaViaPanel(modifier = modifier, accent = RallaViaColors.mint) {
        Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
            Text("MIXER REMOTO", fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelLarge)
            // Master and track volume allow up to 1.25, above unity; pan spans -1 to 1.
            RemoteLevel("MASTER", mixer.masterVolume, 0f..1.25f) { localError = commandError(remote.setMasterVolume(it)) }
            mixer.tracks.forEach { track ->
                Text(track.name, fontWeight = FontWeight.Bold)
                RemoteLevel("VOL", track.volume, 0f..1.25f) { localError = commandError(remote.setTrackVolume(track.id, it)) }
                // The Host refuses pan on a mono route, so the slider is offered only on BOTH.
                if (track.outputRoute == StereoRoute.BOTH.name) {
                    RemoteLevel("PAN", track.pan, -1f..1f) { localError = commandError(remote.setTrackPan(track.id, it)) }
                }
                // Each track row holds mute, solo, one chip per StereoRoute, and the buses
                // available for the host's channel count. It scrolls horizontally when the chips
                // overflow.
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    FilterChip(
                        selected = track.muted,
                        onClick = { localError = commandError(remote.setTrackMute(track.id, !track.muted)) },
                        label = { Text("MUTE") },
                    )
                    FilterChip(
                        selected = track.solo,
                        onClick = { localError = commandError(remote.setTrackSolo(track.id, !track.solo)) },
                        label = { Text("SOLO") },
                    )
                    // Route selection compares the track's outputRoute string with the enum name,
                    // the same comparison the pan check uses.
                    StereoRoute.entries.forEach { route ->
                        FilterChip(
                            selected = track.outputRoute == route.name,
                            onClick = { localError = commandError(remote.setTrackOutputRoute(track.id, route)) },
                            label = { Text(route.name) },
                        )
                    }
                    // Buses come from availableForChannels for the host's channel count. The
                    // selected chip is the one whose nativeCode equals the track's outputBus.
                    OutputBus.availableForChannels(mixer.outputChannelCount).forEach { bus ->
                        FilterChip(
                            selected = track.outputBus == bus.nativeCode,
                            onClick = { localError = commandError(remote.setTrackOutputBus(track.id, bus)) },
                            label = { Text(bus.name) },
                        )
                    }
                }
            }
            // One error line serves the whole mixer: any command's success clears it and any
            // failure overwrites it.
            localError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}

/**
 * Draws a labeled slider that keeps a local value in step with drags and forwards every change to
 * onChange.
 */
@Composable
private fun RemoteLevel(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    onChange: (Float) -> Unit,
) {
    // Held locally while dragging, since the Host's catalog only catches up on its next tick.
    var current by remember(value) { mutableStateOf(value) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.width(56.dp))
        // onChange fires for every intermediate drag position, not just at release.
        Slider(
            value = current,
            onValueChange = { current = it; onChange(it) },
            valueRange = range,
            modifier = Modifier.weight(1f),
        )
    }
}

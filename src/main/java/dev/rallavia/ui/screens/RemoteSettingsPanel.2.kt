package dev.rallavia.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import dev.rallavia.RallaViaApplication
import dev.rallavia.pad.PadKey
import dev.rallavia.remote.RemoteClient
import dev.rallavia.remote.RemoteClientStatus
import dev.rallavia.remote.TrustedRemoteHost
import dev.rallavia.ui.components.RallaViaMetric
import dev.rallavia.ui.components.RallaViaPill
import dev.rallavia.ui.theme.RallaViaColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    // Writes through these delegates go to state hoisted by the caller, so typed values and errors
    // survive recomposition of this body.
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
                Text(
                    text = remoteStatusLabel(client.status),
                    color = remoteStatusColor(client.status),
                    fontWeight = FontWeight.Bold,
                )
            }
            // hostName only gates whether the pill appears. With a host but no snapshot yet, the
            // pill reads VIEW.
            client.hostName?.let { hostName ->
                RallaViaPill(
                    text = if (client.snapshot?.remoteControlEnabled == true) "CONTROL" else "VIEW",
                    color = if (client.snapshot?.remoteControlEnabled == true) RallaViaColors.amber else RallaViaColors.mint,
                )
            }
        }

        // The pairing form is hidden while connected and also during RECONNECTING. In those states
        // the DISCONNECT branch is shown, so a reconnect loop can be stopped from here.
        if (!client.connected && client.status != RemoteClientStatus.RECONNECTING) {
            OutlinedTextField(
                value = endpoint,
                onValueChange = { endpoint = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Endpoint de pareo local") },
                placeholder = { Text("http://192.168.1.20:49101") },
            )
            OutlinedTextField(
                value = pairingCode,
                onValueChange = { pairingCode = it.filter(Char::isDigit).take(6) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Código de pareo") },
                supportingText = { Text("Código de 6 dígitos visible en el Host.") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            // The button stays disabled while status is CONNECTING or PAIRING, so repeated taps
            // cannot start a second pair call before the first settles.
            Button(
                onClick = {
                    val targetEndpoint = endpoint.trim()
                    val code = pairingCode.filter(Char::isDigit)
                    localError = when {
                        // The code is checked before the endpoint, so only one message is shown at
                        // a time. The request goes out only when runCatchingEndpoint returns null
                        // for the trimmed endpoint.
                        code.length != 6 -> "El código de pareo es de 6 dígitos numéricos."
                        else -> runCatchingEndpoint(targetEndpoint)
                    }
                    if (localError != null) return@Button
                    scope.launch {
                        // Pairing runs in the caller's scope. A thrown failure becomes localError,
                        // while a failure the client reports itself appears through
                        // client.lastError.
                        runCatching { app.remoteClient.pair(targetEndpoint, code) }
                            .onFailure { throwable -> localError = throwable.userMessage() }
                    }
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
            OutlinedButton(onClick = app.remoteClient::disconnect, modifier = Modifier.fillMaxWidth()) {
                Text("DISCONNECT")
            }
        }

        // Client errors and errors raised on this screen are kept apart and may both be visible at
        // once.
        client.lastError?.let { error ->
            Text(text = error, color = MaterialTheme.colorScheme.error)
        }
        localError?.let { error ->
            Text(text = error, color = MaterialTheme.colorScheme.error)
        }

        client.snapshot?.let { snapshot ->
            Column(
                Modifier.fillMaxWidth().padding(top = 4.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                // A snapshot with no loaded song still renders its transport and metrics under a
                // placeholder title.
                Text(
                    text = snapshot.songTitle ?: "Sin canción cargada",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = "${formatRemoteClock(snapshot.positionMs)} / ${formatRemoteClock(snapshot.durationMs)}  ·  ${snapshot.engineState}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The section line is omitted entirely when the snapshot has no section name.
                snapshot.sectionName?.let { sectionName ->
                    Text("Sección: $sectionName")
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The volume is multiplied by 100 and truncated, not rounded, so 0.999 shows
                    // as 99%.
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
                if (snapshot.remoteControlEnabled) {
                    Text("LIVE CONTROL", color = RallaViaColors.amber, fontWeight = FontWeight.Black)
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each command's outcome replaces localError through commandError, so an
                        // earlier message never outlives the next command.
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
                        // Toggles send the negation of the last snapshot value. Until a new
                        // snapshot arrives, a second tap sends the same value again instead of
                        // flipping back.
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
                    // Sections are offered only when the catalog's songId matches the snapshot's.
                    // After a song change, sections from the previous catalog never appear as
                    // chips.
                    if (catalog != null && catalog.songId == snapshot.songId && catalog.sections.isNotEmpty()) {
                        Text("SECCIONES", fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelLarge)
                        // Section chips scroll sideways instead of wrapping, so a long section
                        // list never pushes the controls below it further down.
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

                    // Unlike sections, pads are listed without comparing songId.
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
                                    // Every PadKey is offered for every pad. Selection compares
                                    // the pad's selectedKey string with the enum constant's name.
                                    PadKey.entries.forEach { key ->
                                        FilterChip(
                                            selected = pad.selectedKey == key.name,
                                            onClick = { localError = commandError(app.remoteClient.triggerPad(pad.id, key)) },
                                            label = { Text(key.displayLabel) },
                                        )
                                    }
                                }
                                // The pad name is cut to 24 characters to keep the button label to
                                // a bounded length.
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

        // Only rejected commands produce text. Accepted results show nothing, and a rejection
        // without a message falls back to a generic line.
        client.lastCommandResult?.let { result ->
            if (!result.accepted) {
                Text(
                    text = result.message ?: "El Host rechazó el comando.",
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }

        // Trusted hosts are listed only while disconnected, matching when the pairing form is
        // editable.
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
                    // connectToTrusted is called directly, outside the coroutine scope.
                    TextButton(
                        onClick = {
                            endpoint = host.endpoint.baseUrl
                            pairingCode = ""
                            app.remoteClient.connectToTrusted(host)
                        },
                        modifier = Modifier.weight(1f),
                    ) { Text("${host.hostName} · ${host.endpoint.label}") }
                    TextButton(
                        onClick = {
                            scope.launch {
                                // The local list changes only after forgetTrustedHost succeeds.
                                // Entries are matched by hostInstanceId, so every entry sharing
                                // that id is removed. On failure the list stays as it was.
                                runCatching { app.remoteClient.forgetTrustedHost(host) }
                                    .onSuccess { trustedHosts = trustedHosts.filterNot { it.hostInstanceId == host.hostInstanceId } }
                            }
                        },
                    ) { Text("FORGET") }
                }
            }
        }
    }
}

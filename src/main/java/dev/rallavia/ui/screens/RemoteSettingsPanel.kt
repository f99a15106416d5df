package dev.rallavia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.rallavia.RallaViaApplication
import dev.rallavia.remote.TrustedRemoteHost
import dev.rallavia.ui.components.RallaViaButton
import dev.rallavia.ui.components.RallaViaPanel
import dev.rallavia.ui.components.RallaViaTextField
import dev.rallavia.ui.theme.RallaViaColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Settings panel for hosting a remote session and connecting to one as a client.
@Composable
fun RemoteSettingsPanel(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The cast assumes the process's Application is RallaViaApplication; any other Application
    // class throws ClassCastException here.
    val app = context.applicationContext as RallaViaApplication
    // These flows are collected only while the lifecycle is at least STARTED.
    val host by app.remoteHost.state.collectAsStateWithLifecycle()
    val controlEnabled by app.remoteHost.controlEnabled.collectAsStateWithLifecycle()
    val client by app.remoteClient.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var endpoint by remember { mutableStateOf("") }
    var pairingCode by remember { mutableStateOf("") }
    // Holds the last host or client failure, shown in red under the client status.
    var error by remember { mutableStateOf<String?>(null) }
    var trustedHosts by remember { mutableStateOf<List<TrustedRemoteHost>>(emptyList()) }
    // Reload the trusted host list whenever the client connection changes.
    LaunchedEffect(client.connected, client.sessionToken, client.endpoint) {
        // The load runs on the IO dispatcher because the trust store may read storage. A change to
        // any of the three keys cancels a load still in progress and starts a new one.
        trustedHosts = withContext(Dispatchers.IO) { app.viewerTrustStore.list() }
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Amber glow marks the host panel while remote control is allowed.
        RallaViaPanel(glow = if (controlEnabled) RallaViaColors.Amber else RallaViaColors.Violet) {
            // Host
            Text("Host", fontSize = 12.sp, color = RallaViaColors.Cyan)
            Spacer(Modifier.height(6.dp))
            RallaViaButton(
                if (host.running) "Stop ${host.endpoint ?: "host"}" else "Start host",
                onClick = {
                    scope.launch {
                        // runCatching turns a thrown start or stop error into the red message
                        // below. A null message falls back to fixed text.
                        runCatching {
                            if (host.running) app.remoteHost.stop() else app.remoteHost.start()
                        }.onFailure { error = it.message ?: "Host action failed" }
                    }
                },
                accent = if (host.running) RallaViaColors.Amber else RallaViaColors.Violet,
                fillWidth = true,
            )
            if (host.running || host.running) {
                Spacer(Modifier.height(6.dp))
                Text("Port: " + (host.endpoint ?: "host"), fontSize = 10.sp, color = RallaViaColors.MutedText)
                host.pairingCode?.let {
                    Text("Pairing code: $it", fontSize = 10.sp, color = RallaViaColors.Amber)
                }
                Text("Authenticated viewers: ${host.authenticatedClients}", fontSize = 10.sp, color = RallaViaColors.MutedText)
                if (host.controlRequests > 0) {
                    Text("Control requests: ${host.controlRequests}", fontSize = 10.sp, color = RallaViaColors.MutedText)
                }
            }
            Spacer(Modifier.height(6.dp))
            ToggleRow("Advertise on LAN", checked = true, onCheckedChange = { }, accent = RallaViaColors.Cyan)
            ToggleRow("Allow remote control", checked = controlEnabled, onCheckedChange = app.remoteHost::setControlEnabled, accent = RallaViaColors.Amber)
        }

        RallaViaPanel {
            // Client
            Text("Client", fontSize = 12.sp, color = RallaViaColors.Cyan)
            Spacer(Modifier.height(6.dp))
            RallaViaTextField(endpoint, { endpoint = it }, placeholder = "ws://192.168.1.10:87222")
            Spacer(Modifier.height(6.dp))
            RallaViaTextField(pairingCode, { pairingCode = it }, placeholder = "Pairing code (first connect only)")
            Spacer(Modifier.height(8.dp))
            RallaViaButton(
                if (client.connected) "Disconnect" else "Connect",
                onClick = {
                    scope.launch {
                        if (client.connected) {
                            app.remoteClient.disconnect()
                        } else {
                            // connect reports failure through its returned Result rather than by
                            // throwing, so onFailure is where the error message gets set.
                            app.remoteClient.connect(endpoint, pairingCode)
                                .onFailure { error = it.message ?: "Connection failed" }
                        }
                    }
                },
                accent = RallaViaColors.Cyan,
                fillWidth = true,
            )
            if (client.status.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text("Status: ${client.status}", fontSize = 10.sp, color = RallaViaColors.MutedText)
            }
            // Revisions appear only once the client has received them (non-null).
            client.centralRevision?.let {
                Text("Central revision: $it", fontSize = 10.sp, color = RallaViaColors.MutedText)
            }
            client.stageRevision?.let {
                Text("Stage revision: $it", fontSize = 10.sp, color = RallaViaColors.MutedText)
            }
            error?.let {
                Spacer(Modifier.height(4.dp))
                Text(it, fontSize = 10.sp, color = RallaViaColors.Red)
            }
            Spacer(Modifier.height(10.dp))
            Text("Trusted hosts", fontSize = 11.sp, color = RallaViaColors.Cyan)
            if (trustedHosts.isEmpty()) {
                Text("No paired hosts yet.", fontSize = 10.sp, color = RallaViaColors.MutedText)
            } else {
                trustedHosts.forEach { trusted ->
                    Spacer(Modifier.height(6.dp))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFF090816), RoundedCornerShape(4.dp))
                            .padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) gives the text column all the width left over, keeping the
                        // Forget button at its own size on the right edge.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(trusted.label, fontSize = 11.sp, color = RallaViaColors.PanelText)
                            Text(trusted.endpoint, fontSize = 9.sp, color = RallaViaColors.Cyan)
                        }
                        RallaViaButton(
                            "Forget",
                            onClick = {
                                app.viewerTrustStore.forget(trusted.endpoint, trusted.hostId)
                                trustedHosts = app.viewerTrustStore.list()
                            },
                            accent = RallaViaColors.Red,
                            compact = true,
                        )
                    }
                }
            }
        }
    }
}

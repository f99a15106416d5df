package dev.rallavia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import dev.rallavia.RallaViaApplication
import dev.rallavia.ui.components.RallaViaPanel
import dev.rallavia.ui.components.RallaViaPill
import dev.rallavia.ui.theme.RallaViaColors

@Composable
fun RemoteHostSecurityPanel(modifier: Modifier = Modifier) {
    // The cast throws ClassCastException unless the application class is RallaViaApplication.
    val app = LocalContext.current.applicationContext as RallaViaApplication
    // Collection pauses while the lifecycle is below STARTED, so the list can lag until the screen
    // is visible again.
    val host by app.remoteHost.state.collectAsStateWithLifecycle()
    // Nothing is drawn while the host is stopped or no client is authorized.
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
                    // Authorized clients that are not currently connected show as TRUSTED.
                    RallaViaPill(if (client.connected) "ONLINE" else "TRUSTED", if (client.connected) RallaViaColors.mint else RallaViaColors.amber)
                    // Keyed on client, so each row keeps its lambda across recompositions until
                    // that client entry changes.
                    OutlinedButton(onClick = remember(app, client) { { app.remoteHost.revokeClient(client.clientKey) } }) { Text("REVOCAR") }
                }
            }
        }
    }
}

package dev.rallavia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RemoteSettingsPanel() {
    // This resolves to the overload taking a Modifier, not to itself. The three panels stack ten
    // dp apart.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        RemoteSettingsPanel(Modifier.fillMaxWidth())
        RemoteHostSecurityPanel(Modifier.fillMaxWidth())
        RemoteMixerControlPanel(Modifier.fillMaxWidth())
    }
}

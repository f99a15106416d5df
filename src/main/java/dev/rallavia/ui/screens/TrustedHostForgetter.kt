package dev.rallavia.ui.screens

import androidx.compose.runtime.MutableState
import dev.rallavia.RallaViaApplication
import dev.rallavia.remote.TrustedRemoteHost

internal fun forgetTrustedHost(
    app: RallaViaApplication,
    trusted: TrustedRemoteHost,
    trustedHosts: MutableState<List<TrustedRemoteHost>>
) {
    // Re-read the list from the client so the UI matches what it stored.
    app.remoteClient.forget(trusted.endpoint)
    trustedHosts.value = app.remoteClient.trustedHosts()
}

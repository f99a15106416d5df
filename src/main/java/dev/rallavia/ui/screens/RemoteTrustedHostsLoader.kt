package dev.rallavia.ui.screens

import dev.rallavia.RallaViaApplication
import dev.rallavia.remote.TrustedRemoteHost

/**
 * Returns a plain list snapshot, so callers must reload it after any change.
 */
internal fun loadTrustedHosts(app: RallaViaApplication): List<TrustedRemoteHost> =
    app.remoteClient.trustedHosts()

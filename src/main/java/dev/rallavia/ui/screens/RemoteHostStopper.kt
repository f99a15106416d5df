package dev.rallavia.ui.screens

import dev.rallavia.RallaViaApplication

internal fun stopRemoteHost(app: RallaViaApplication) {
    // Unlike start, stopping reports no result or error to the caller.
    app.remoteHost.stop()
}

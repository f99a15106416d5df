package dev.rallavia.ui.screens

import dev.rallavia.remote.RemoteClientController

/**
 * This bound reference keeps this controller instance for every later call.
 */
internal fun remoteDisconnectAction(
    controller: RemoteClientController
): () -> Unit = controller::disconnect

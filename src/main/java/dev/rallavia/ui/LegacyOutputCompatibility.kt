/*
 * Forwards the one-argument output-device call, always supplying 2 as the second argument.
 */
package dev.rallavia.ui

import dev.rallavia.audio.AudioEngineController

fun AudioEngineController.setOutputDevice(deviceId: Int) {
    setOutputDevice(deviceId, 2)
}

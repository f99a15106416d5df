package dev.rallavia.ui.screens

import dev.rallavia.midi.MidiDeviceManager
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument reference bound to the manager; it disconnects only the output side, never the
 * input.
 */
private class MidiDeviceDisconnectOutputFunction(
    callback: MidiDeviceManager,
) : FunctionReferenceImpl(0, callback, MidiDeviceManager::class.java, "disconnectOutput", "disconnectOutput()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as MidiDeviceManager).disconnectOutput()
    }
}

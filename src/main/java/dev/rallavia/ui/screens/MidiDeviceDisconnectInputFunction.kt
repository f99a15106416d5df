package dev.rallavia.ui.screens

import dev.rallavia.midi.MidiDeviceManager
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument reference bound to the manager; it disconnects only the input side, never the
 * output.
 */
private class MidiDeviceDisconnectInputFunction(
    callback: MidiDeviceManager,
) : FunctionReferenceImpl(0, callback, MidiDeviceManager::class.java, "disconnectInput", "disconnectInput()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as MidiDeviceManager).disconnectInput()
    }
}

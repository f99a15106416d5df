package dev.rallavia.ui.screens

import dev.rallavia.midi.MidiClockController
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound one-argument reference to setEnabled; name and "(Z)V" signature must match the call in
 * invoke.
 */
private class MidiClockEnabledFunction(
    callback: MidiClockController,
) : FunctionReferenceImpl(1, callback, MidiClockController::class.java, "setEnabled", "setEnabled(Z)V", 0), Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        (receiver as MidiClockController).setEnabled(enabled)
    }
}

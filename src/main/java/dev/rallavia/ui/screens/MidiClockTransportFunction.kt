package dev.rallavia.ui.screens

import dev.rallavia.midi.MidiClockController
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound one-argument reference to setTransportMessagesEnabled; name and "(Z)V" signature must stay
 * in step with invoke.
 */
private class MidiClockTransportFunction(
    callback: MidiClockController,
) : FunctionReferenceImpl(1, callback, MidiClockController::class.java, "setTransportMessagesEnabled", "setTransportMessagesEnabled(Z)V", 0), Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        (receiver as MidiClockController).setTransportMessagesEnabled(enabled)
    }
}

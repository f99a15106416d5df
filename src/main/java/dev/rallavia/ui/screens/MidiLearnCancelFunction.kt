package dev.rallavia.ui.screens

import dev.rallavia.midi.MidiLearnController
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument reference bound to the given controller; invoking it always calls cancelLearn on
 * that controller.
 */
private class MidiLearnCancelFunction(
    callback: MidiLearnController,
) : FunctionReferenceImpl(0, callback, MidiLearnController::class.java, "cancelLearn", "cancelLearn()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as MidiLearnController).cancelLearn()
    }
}

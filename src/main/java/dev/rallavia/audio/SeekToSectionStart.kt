/*
 * Seeks the native engine to the prepared section's start time in milliseconds.
 */
package dev.rallavia.audio

import dev.rallavia.model.SectionEntity

fun AudioEngineController.seekToSectionStart(preparedSection: SectionEntity) {
    native.seekToMs(preparedSection.startMs)
}

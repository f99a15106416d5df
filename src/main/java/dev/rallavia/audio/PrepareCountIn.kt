/*
 * Asks the native engine to prepare a count-in of the given bars from the section's start time.
 */
package dev.rallavia.audio

import dev.rallavia.model.SectionEntity

fun AudioEngineController.prepareCountIn(section: SectionEntity, bars: Int): Boolean = native.prepareCountIn(section.startMs, bars)

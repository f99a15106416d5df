/*
 * Two persisted clock settings plus live running, tempo and pulse fields.
 */
package dev.rallavia.midi

data class MidiClockState(
    val enabled: Boolean = false,
    val transportMessagesEnabled: Boolean = true,
    val running: Boolean = false,
    val effectiveBpm: Double? = null,
    val pulsesSent: Long = 0L,
)

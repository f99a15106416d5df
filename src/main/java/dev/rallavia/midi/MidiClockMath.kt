/*
 * Converts a tempo into the spacing between clock pulses and defines the 20 to 400 BPM range the
 * clock accepts.
 */
package dev.rallavia.midi

object MidiClockMath {
    const val PPQN = 24
    private const val MIN_BPM = 20.0
    private const val MAX_BPM = 400.0
    private const val NANOS_PER_MINUTE = 60_000_000_000.0
    private const val MIN_INTERVAL_NANOS = 500_000L

    fun isSupportedBpm(bpm: Double): Boolean = bpm in MIN_BPM..MAX_BPM
    fun intervalNanos(bpm: Double): Long {
        val safeBpm = bpm.coerceIn(MIN_BPM, MAX_BPM)
        // Example: 120 BPM gives 60e9 / 2880, or 20,833,333 ns.
        return (NANOS_PER_MINUTE / (PPQN * safeBpm)).toLong()
            .coerceAtLeast(MIN_INTERVAL_NANOS)
    }
}

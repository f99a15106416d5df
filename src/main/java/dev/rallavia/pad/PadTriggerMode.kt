/*
 * Enumerates the two trigger modes a pad can be given.
 */
package dev.rallavia.pad

enum class PadTriggerMode {
    ONE_SHOT,
    LATCH
}

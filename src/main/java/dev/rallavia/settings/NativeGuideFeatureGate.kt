/*
 * Holds the latest experimental native-guide flag in a process-wide atomic, written by the
 * settings flow and readable from any thread.
 */
package dev.rallavia.settings

import java.util.concurrent.atomic.AtomicBoolean

object NativeGuideFeatureGate {
    private val enabledFlag = AtomicBoolean(false)
    val enabled: Boolean
        get() = enabledFlag.get()

    internal fun update(enabled: Boolean) {
        enabledFlag.set(enabled)
    }
}

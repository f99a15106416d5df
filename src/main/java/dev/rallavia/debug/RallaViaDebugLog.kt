package dev.rallavia.debug

import android.util.Log

/**
 * One tag for the whole app so a stage incident can be read back with a single logcat filter;
 * the area and event kind go into the message instead.
 */
object RallaViaDebugLog {
    private const val TAG = "RallaVia"

    fun action(category: String, message: String) {
        Log.i(TAG, "[$category] ACTION $message")
    }

    fun state(area: String, message: String) {
        Log.d(TAG, "[$area] STATE $message")
    }

    fun io(area: String, message: String) {
        Log.d(TAG, "[$area] IO $message")
    }

    fun warning(area: String, message: String) {
        Log.w(TAG, "[$area] $message")
    }

    fun error(area: String, message: String, throwable: Throwable? = null) {
        Log.e(TAG, "[$area] $message", throwable)
    }
}

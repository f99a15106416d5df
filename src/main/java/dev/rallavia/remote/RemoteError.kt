package dev.rallavia.remote

/** An `error` line from the other end: a machine-readable code and the text to show. */
data class RemoteError(val code: String, val message: String)

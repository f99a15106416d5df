/*
 * Holds a remote host and port, parsed from "host:port" text.
 */
package dev.rallavia.remote

data class RemoteEndpoint(val host: String, val port: Int) {
    val label: String get() = "$host:$port"

    companion object {
        fun parse(value: String): RemoteEndpoint? {
            val text = value.trim()
            // Splitting at the last colon lets hosts contain colons, so "::1:8080" gives host
            // "::1" and port 8080, while ":80" and "host:" are rejected.
            val separator = text.lastIndexOf(':')
            if (separator <= 0 || separator == text.lastIndex) return null
            val host = text.substring(0, separator).trim()
            val port = text.substring(separator + 1).trim().toIntOrNull() ?: return null
            if (host.isBlank() || port !in 1..65_535) return null
            return RemoteEndpoint(host.take(253), port)
        }
    }
}

/*
 * Enumerates six connection states a remote client can report.
 */
package dev.rallavia.remote

enum class RemoteClientStatus {
    DISCONNECTED,
    CONNECTING,
    PAIRING,
    CONNECTED,
    RECONNECTING,
    ERROR,
}

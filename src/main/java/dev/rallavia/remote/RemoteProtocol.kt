/*
 * Holds the remote protocol's version, service type, message size cap and default state interval.
 */
package dev.rallavia.remote

/** Remote protocol constants. */
object RemoteProtocol {
    /**
     * authorize denies a hello whose protocolVersion differs from this with protocol_mismatch.
     */
    const val VERSION = 1
    const val SERVICE_TYPE = "_rallavia._tcp."
    /**
     * 16 KiB, that is 16384 bytes.
     */
    const val MAX_MESSAGE_BYTES = 16 * 1024
    const val DEFAULT_STATE_INTERVAL_MS = 200L
}

/*
 * Connects to a remote host over TCP and mirrors the host's state into a StateFlow. connect
 * launches a coroutine loop that opens a socket and sends a hello with a pairing code or token. It
 * expects a welcome line, then reads newline-delimited messages and folds snapshots, catalogs and
 * command results into State. Commands and mixer mutations go out on the same socket through
 * writeTracked, which stamps a send time per request id so a later command_result can report
 * latency. A generation counter retires stale loops: connect, disconnect and close bump it before
 * tearing down the socket, the flush job, the coalescer queue and the pending commands.
 */
package dev.rallavia.remote

import dev.rallavia.debug.RallaViaDebugLog
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * clientName is sent in every hello, including the hellos sent on reconnect.
 */
class RemoteClient(
    private val clientName: String = "RallaVia Remote",
) : Closeable {
    /**
     * Immutable view of the link; every update replaces the whole value, either through copy or
     * through a fresh State that drops earlier snapshot, catalog and result fields.
     */
    data class State(
        val status: RemoteClientStatus = RemoteClientStatus.DISCONNECTED,
        val endpoint: RemoteEndpoint? = null,
        val hostName: String? = null,
        val readOnly: Boolean = true,
        val snapshot: RemoteHostSnapshot? = null,
        val catalog: RemoteCatalog? = null,
        val mixerCatalog: RemoteMixerCatalog? = null,
        val sessionToken: String? = null,
        val reconnectAttempts: Int = 0,
        val lastCommandResult: RemoteCommandResult? = null,
        val lastCommandLatencyMs: Long? = null,
        val lastError: String? = null,
    ) {
        val connected: Boolean get() = status == RemoteClientStatus.CONNECTED
        /**
         * Control needs both a live connection and a snapshot whose remoteControlEnabled is true,
         * so it stays unavailable between the welcome and the first state message.
         */
        val controlAvailable: Boolean get() = connected && snapshot?.remoteControlEnabled == true
    }

    /**
     * The SupervisorJob keeps a failing child, such as a flush job, from cancelling the connection
     * loop, which runs on the same scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()
    @Volatile private var connectionJob: Job? = null
    @Volatile private var activeSocket: Socket? = null
    @Volatile private var generation = 0L
    /**
     * Maps request id to System.nanoTime at send time. An entry is removed when its result arrives
     * or its write fails, and the map is cleared whenever a link ends; a reused id overwrites the
     * older stamp.
     */
    private val pendingCommands = ConcurrentHashMap<String, Long>()
    private val mixerCoalescer = RemoteMixerCoalescer()
    @Volatile private var mixerFlushJob: Job? = null
    /**
     * Guards the check-then-launch of mixerFlushJob so that concurrent offers start at most one
     * flush job.
     */
    private val mixerFlushLock = Any()

    fun connect(
        endpoint: RemoteEndpoint,
        pairingCode: String? = null,
        sessionToken: String? = null,
    ) {
        // Each loop captures this value and runs only while it still matches, so bumping
        // generation is what retires an old loop. It is bumped before the old socket is closed,
        // so the old loop's catch sees the mismatch and returns.
        val current = ++generation
        // publish = false skips resetting to the default DISCONNECTED state, since CONNECTING is
        // published on the next line.
        disconnectInternal(publish = false)
        // Whitespace-only tokens become null, so "  " is treated as having no token at all.
        val validToken = sessionToken?.trim()?.takeIf(String::isNotBlank)
        _state.value = State(
            status = RemoteClientStatus.CONNECTING,
            endpoint = endpoint,
            sessionToken = validToken,
        )
        connectionJob = scope.launch {
            connectionLoop(
                generation = current,
                endpoint = endpoint,
                initialPairingCode = pairingCode?.trim()?.takeIf(String::isNotBlank),
                initialToken = sessionToken?.trim()?.takeIf(String::isNotBlank),
            )
        }
    }

    /**
     * Every failure is returned inside the Result rather than thrown: not connected, control
     * disabled, no socket, the size limit, or an I/O error.
     */
    fun send(command: RemoteCommand): Result<Unit> = runCatching {
        requireControlAvailable()
        val socket = activeSocket
            ?: error("Remote socket is not available.")
        val safeCommand = command.normalized()
        writeTracked(socket, safeCommand.requestId, RemoteCommandCodec.encode(safeCommand))
    }

    fun sendMixer(mutation: RemoteMixerMutation): Result<Unit> = runCatching {
        requireControlAvailable()
        val socket = activeSocket
            ?: error("Remote socket is not available.")
        val safeMutation = mutation.normalized()
        writeTracked(
            socket = socket,
            requestId = safeMutation.requestId,
            payload = RemoteMixerCodec.encode(safeMutation),
        )
    }

    /**
     * Success only means the mutation was queued; errors during the later send are logged and
     * never reach the caller.
     */
    fun offerMixer(mutation: RemoteMixerMutation): Result<Unit> = runCatching {
        requireControlAvailable()
        mixerCoalescer.offer(mutation)
        scheduleMixerFlush()
    }

    // Coalesced mixer changes are sent in one batch after a short delay.
    private fun scheduleMixerFlush() {
        synchronized(mixerFlushLock) {
            // If a flush is already pending, its drain will pick up this mutation, so no second
            // job is started.
            if (mixerFlushJob?.isActive == true) return
            mixerFlushJob = scope.launch {
                delay(MIXER_FLUSH_INTERVAL_MS)
                // Control and the socket are rechecked for each mutation, and a failed write skips
                // only that mutation.
                mixerCoalescer.drain().forEach { mutation ->
                    runCatching {
                        requireControlAvailable()
                        val socket = activeSocket
                            ?: error("Remote socket is not available.")
                        writeTracked(
                            socket = socket,
                            requestId = mutation.requestId,
                            payload = RemoteMixerCodec.encode(mutation),
                        )
                    }.onFailure { error ->
                        val message = error.message ?: error.javaClass.simpleName
                        RallaViaDebugLog.warning("REMOTE", "MIXER_SEND_FAILED $message")
                    }
                }
                // The job clears itself and then rechecks the queue. An offer that arrived after
                // drain() saw this job still active and returned, so without the recheck its
                // mutation would sit unsent.
                synchronized(mixerFlushLock) {
                    mixerFlushJob = null
                }
                if (mixerCoalescer.size() > 0) scheduleMixerFlush()
            }
        }
    }

    private fun requireControlAvailable() {
        val current = _state.value
        require(current.connected) { "Remote is not connected." }
        val safeSnapshot = current.snapshot
        require(safeSnapshot != null && safeSnapshot.remoteControlEnabled) {
            "Remote control is disabled on the Host."
        }
    }

    /**
     * The stamp is stored before writing so that a result read back very quickly still finds it.
     * It is removed on a failed write so that no entry is left behind.
     */
    private fun writeTracked(socket: Socket, requestId: String, payload: String) {
        pendingCommands[requestId] = System.nanoTime()
        try {
            writeLine(socket, payload)
        } catch (error: Throwable) {
            pendingCommands.remove(requestId)
            throw error
        }
    }

    /**
     * Bumping generation first makes the running loop's catch return quietly instead of publishing
     * an ERROR state.
     */
    fun disconnect() {
        generation += 1L
        disconnectInternal(publish = true)
    }

    /**
     * Repeats connect-handshake-read cycles until the generation changes, the host rejects the
     * hello, or a link fails before any session was authorized.
     */
    private suspend fun connectionLoop(
        generation: Long,
        endpoint: RemoteEndpoint,
        initialPairingCode: String?,
        initialToken: String?,
    ) {
        var pairingCode = initialPairingCode
        var token = initialToken
        var reconnectAttempts = 0
        var completedAuthorizedSession = false
        while (scope.isActive && this.generation == generation) {
            // The RECONNECTING label appears only after a welcome was received once and a retry is
            // under way; the first attempts show CONNECTING.
            val reconnectLabel = completedAuthorizedSession && reconnectAttempts > 0
            _state.value = _state.value.copy(
                status = if (reconnectLabel) {
                    RemoteClientStatus.RECONNECTING
                } else {
                    RemoteClientStatus.CONNECTING
                },
                endpoint = endpoint,
                reconnectAttempts = reconnectAttempts,
                lastError = null,
            )

            val currentSocket = Socket()
            // The socket is published before the connect call, so disconnectInternal can close it
            // and abort a blocked connect or read.
            activeSocket = currentSocket
            try {
                currentSocket.tcpNoDelay = true
                currentSocket.keepAlive = true
                currentSocket.connect(
                    InetSocketAddress(endpoint.host, endpoint.port),
                    CONNECT_TIMEOUT_MS,
                )
                // Bounds the wait for the welcome; if it is exceeded, the read throws and the
                // catch below handles it.
                currentSocket.soTimeout = HANDSHAKE_TIMEOUT_MS
                _state.value = _state.value.copy(status = RemoteClientStatus.PAIRING)

                // The first attempt may carry a pairing code. After a welcome, pairingCode is null
                // and the token from the welcome is used instead.
                writeLine(
                    currentSocket,
                    RemoteProtocolCodec.encodeHello(
                        RemoteHello(
                            RemoteProtocol.VERSION,
                            clientName,
                            pairingCode,
                            token,
                        ),
                    ),
                )
                val firstLine = readLineLimited(currentSocket.inputStream)
                // An error reply to the hello is terminal, with no retry; the return still runs
                // the finally block.
                when (RemoteProtocolCodec.messageType(firstLine)) {
                    "error" -> {
                        val hostError = RemoteProtocolCodec.decodeError(firstLine).message
                        publishTerminalError(endpoint, hostError)
                        return
                    }
                    "welcome" -> Unit
                    else -> error("Remote host did not send a welcome message.")
                }

                val welcome = RemoteProtocolCodec.decodeWelcome(firstLine)
                token = welcome.sessionToken
                pairingCode = null
                completedAuthorizedSession = true
                reconnectAttempts = 0
                // With no incoming line for LINK_TIMEOUT_MS, the read throws a timeout and the
                // link goes down the reconnect path.
                currentSocket.soTimeout = LINK_TIMEOUT_MS
                // readOnly comes from the welcome until the first snapshot overrides it from
                // remoteControlEnabled.
                _state.value = State(
                    status = RemoteClientStatus.CONNECTED,
                    endpoint = endpoint,
                    hostName = welcome.hostName,
                    readOnly = welcome.readOnly,
                    sessionToken = token,
                )
                RallaViaDebugLog.state(
                    "REMOTE",
                    "CLIENT_CONNECTED endpoint=${endpoint.label} host=${welcome.hostName}",
                )

                // Reset for each connection, so the first snapshot with a sequence of 0 or more is
                // accepted. For sequences 5, 4, 6, the 4 is dropped.
                var lastSequence = -1L
                while (scope.isActive && this.generation == generation && !currentSocket.isClosed) {
                    val line = readLineLimited(currentSocket.inputStream)
                    // The when has no else branch, so unknown message types are ignored.
                    when (RemoteProtocolCodec.messageType(line)) {
                        "state" -> {
                            val snapshot = RemoteProtocolCodec.decodeSnapshot(line)
                            // Older snapshots arriving out of order are ignored.
                            if (snapshot.sequence > lastSequence) {
                                lastSequence = snapshot.sequence
                                _state.value = _state.value.copy(
                                    status = RemoteClientStatus.CONNECTED,
                                    readOnly = !snapshot.remoteControlEnabled,
                                    snapshot = snapshot,
                                    lastError = null,
                                )
                            }
                        }

                        "catalog" -> {
                            val catalog = RemoteCatalogCodec.decode(line)
                            _state.value = _state.value.copy(catalog = catalog, lastError = null)
                        }

                        "mixer_catalog" -> {
                            val catalog = RemoteMixerCatalogCodec.decode(line)
                            _state.value = _state.value.copy(mixerCatalog = catalog, lastError = null)
                        }

                        "command_result" -> {
                            val result = RemoteCommandCodec.decodeResult(line)
                            val startedAt = pendingCommands.remove(result.requestId)
                            // For a command stamped at 1_000_000_000 ns and answered at
                            // 1_042_500_000 ns, integer division gives 42 ms. A result for an
                            // unknown id gets a null latency.
                            val latencyMs = startedAt?.let {
                                ((System.nanoTime() - it) / 1_000_000L).coerceAtLeast(0L)
                            }
                            _state.value = _state.value.copy(
                                lastCommandResult = result,
                                lastCommandLatencyMs = latencyMs,
                            )
                        }

                        "error" -> error(RemoteProtocolCodec.decodeError(line).message)
                    }
                }
            } catch (cancellation: CancellationException) {
                // Rethrown so that coroutine cancellation ends the loop instead of counting as a
                // lost link.
                throw cancellation
            } catch (error: Throwable) {
                // A loop whose generation was superseded exits without touching state that now
                // belongs to a newer connection.
                if (this.generation != generation || !scope.isActive) {
                    return
                }
                val message = error.message ?: error.javaClass.simpleName
                RallaViaDebugLog.warning(
                    "REMOTE",
                    "CLIENT_LINK_LOST endpoint=${endpoint.label} error=$message",
                )
                // Only a session that was authorized once and still holds a token reconnects.
                if (!completedAuthorizedSession || token == null) {
                    publishTerminalError(endpoint, message)
                    return
                }
                reconnectAttempts += 1
                _state.value = _state.value.copy(
                    status = RemoteClientStatus.RECONNECTING,
                    reconnectAttempts = reconnectAttempts,
                    lastError = message,
                )
                // The delay follows reconnectDelayMs; the loop condition is checked again before
                // the next attempt.
                delay(reconnectDelayMs(reconnectAttempts))
            } finally {
                // Runs on every exit, including return and retry. It drops pending stamps and
                // queued mixer mutations so that nothing carries over to the next socket.
                pendingCommands.clear()
                mixerFlushJob?.cancel()
                mixerFlushJob = null
                mixerCoalescer.drain()
                // activeSocket is cleared only if it is still this loop's socket, so a newer
                // connect's socket is left alone.
                if (activeSocket === currentSocket) activeSocket = null
                runCatching { currentSocket.close() }
            }
        }
    }

    private fun publishTerminalError(endpoint: RemoteEndpoint, message: String) {
        RallaViaDebugLog.warning("REMOTE", "CLIENT_ERROR endpoint=${endpoint.label} $message")
        _state.value = _state.value.copy(
            status = RemoteClientStatus.ERROR,
            endpoint = endpoint,
            lastError = message,
        )
    }

    /**
     * The delay grows with the attempt number: attempt 3 waits 2_000 ms, attempt 5 or later waits
     * MAX_RECONNECT_DELAY_MS, and an attempt of 0 or less is treated as 1, giving 500 ms.
     */
    private fun reconnectDelayMs(attempt: Int): Long {
        return when (attempt.coerceAtLeast(1)) {
            1 -> 500L
            2 -> 1_000L
            3 -> 2_000L
            4 -> 3_000L
            else -> MAX_RECONNECT_DELAY_MS
        }
    }

    // Reads one newline-terminated message, dropping carriage returns.
    private fun readLineLimited(input: InputStream): String {
        val output = ByteArrayOutputStream()
        // The loop stops once MAX_MESSAGE_BYTES + 1 bytes are buffered, so the require below
        // rejects an over-long line instead of reading without limit.
        while (output.size() <= RemoteProtocol.MAX_MESSAGE_BYTES) {
            val value = input.read()
            if (value == -1) throw SocketException("Remote host closed the connection.")
            if (value == '\n'.code) break
            if (value != '\r'.code) output.write(value)
        }
        val bytes = output.size()
        // A bare newline yields 0 bytes and is rejected too. Input "ab\r\n" yields "ab".
        require(bytes in 1..RemoteProtocol.MAX_MESSAGE_BYTES) { "Remote message exceeds the limit." }
        // Bytes are decoded only after the whole line is collected, so multi-byte UTF-8 characters
        // are never split.
        return output.toString(Charsets.UTF_8.name())
    }

    private fun writeLine(socket: Socket, payload: String) {
        // Locking on the socket keeps concurrent sends and flushes from interleaving the bytes of
        // two messages. The size limit counts the payload only, not the newline.
        synchronized(socket) {
            val bytes = payload.toByteArray(Charsets.UTF_8)
            require(bytes.size <= RemoteProtocol.MAX_MESSAGE_BYTES) { "Remote message exceeds the limit." }
            socket.getOutputStream().run {
                write(bytes)
                write('\n'.code)
                flush()
            }
        }
    }

    /**
     * Closing the socket is what unblocks a read stuck in the loop, because cancelling the job
     * alone does not interrupt blocking socket I/O.
     */
    private fun disconnectInternal(publish: Boolean) {
        connectionJob?.cancel()
        connectionJob = null
        mixerFlushJob?.cancel()
        mixerFlushJob = null
        mixerCoalescer.drain()
        pendingCommands.clear()
        runCatching { activeSocket?.close() }
        activeSocket = null
        if (publish) _state.value = State()
    }

    /**
     * The scope is cancelled last. After close, a later connect launches into a cancelled scope,
     * so no loop runs.
     */
    override fun close() {
        generation += 1L
        disconnectInternal(publish = true)
        scope.cancel()
    }

    /**
     * Socket timeouts are Int milliseconds as Socket requires; the delays are Long for delay().
     */
    private companion object {
        const val CONNECT_TIMEOUT_MS = 4_000
        const val HANDSHAKE_TIMEOUT_MS = 5_000
        const val LINK_TIMEOUT_MS = 5_000
        const val MAX_RECONNECT_DELAY_MS = 5_000L
        const val MIXER_FLUSH_INTERVAL_MS = 50L
    }
}

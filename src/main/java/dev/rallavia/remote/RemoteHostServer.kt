/*
 * Runs a TCP host that lets paired remote clients watch the app's state and, when allowed, send
 * live commands and mixer changes. `start` binds a port picked by the system and launches an
 * accept loop. Each accepted socket gets a client coroutine that reads a hello line, authorizes it
 * through the pairing session and sends a welcome. It then polls the catalog, mixer catalog and
 * snapshot providers and writes each one only when its encoded text changes. A second coroutine
 * per client reads command lines and passes them through a per-connection mutation gate before
 * calling the handlers. Maps keyed by socket and by client key track live and trusted clients,
 * every change is republished to the state flow under `stateLock`, and `stop` or `close` tears all
 * of it down.
 */
package dev.rallavia.remote

import dev.rallavia.debug.RallaViaDebugLog
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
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
 * A null handler or catalog provider means that feature is absent. With the default
 * `controlEnabledProvider` returning false, every client is told it is read-only and every command
 * is rejected.
 */
class RemoteHostServer(
    private val hostName: String,
    private val snapshotProvider: () -> RemoteHostSnapshot,
    private val pairing: RemotePairingSession = RemotePairingSession(),
    private val stateIntervalMs: Long = RemoteProtocol.DEFAULT_STATE_INTERVAL_MS,
    private val controlEnabledProvider: () -> Boolean = { false },
    private val commandHandler: ((RemoteCommand) -> RemoteCommandResult)? = null,
    private val catalogProvider: (() -> RemoteCatalog)? = null,
    private val mixerHandler: ((RemoteMixerMutation) -> RemoteCommandResult)? = null,
    private val mixerCatalogProvider: (() -> RemoteMixerCatalog)? = null,
) : Closeable {
    // `MAX_CLIENTS` is checked against `clients`, which also holds sockets still in the handshake.
    // `MAX_PENDING_CONNECTIONS` is the backlog passed to `bind`. `HANDSHAKE_TIMEOUT_MS` limits
    // only the wait for the hello line.
    private companion object {
        const val MAX_CLIENTS = 4
        const val MAX_PENDING_CONNECTIONS = 8
        const val HANDSHAKE_TIMEOUT_MS = 5_000
        const val MIN_STATE_INTERVAL_MS = 100L
        const val MAX_STATE_INTERVAL_MS = 2_000L
    }

    // Published snapshot of the host. The all-default instance is what a stopped host reports.
    data class State(
        val running: Boolean = false,
        val port: Int = 0,
        val pairingCode: String = "",
        val connectedClients: Int = 0,
        val authorizedClients: List<RemoteAuthorizedClient> = emptyList(),
        val lastError: String? = null,
    )

    // `acceptLoop` compares its own socket with this field by identity, so clearing it in `stop`
    // ends the loop even before the socket close takes effect.
    @Volatile private var server: ServerSocket? = null
    @Volatile private var acceptJob: Job? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Holds every accepted socket that was not turned away as full, including ones not yet
    // authorized, mapped to the job running `clientLoop`.
    private val clients = ConcurrentHashMap<Socket, Job>()
    // Only sockets that passed authorization, mapped to their client key. Stale sockets that share
    // a key are removed when a newer connection authorizes.
    private val activeClientKeys = ConcurrentHashMap<Socket, String>()
    // Keyed by client key. An entry outlives its connection and is removed only by revoke,
    // reconciliation or `stop`.
    private val authorizedClientInfo = ConcurrentHashMap<String, ClientIdentity>()
    // Serializes start and stop and every write of `_state`, so a client update cannot overwrite a
    // reset made by `stop`.
    private val stateLock = Any()
    private val _state = MutableStateFlow(State())

    val state: StateFlow<State> = _state.asStateFlow()

    // Calling it again while running returns true without rebinding. On a bind failure the error
    // is stored in `lastError` and false is returned.
    fun start(): Boolean = synchronized(stateLock) {
        if (server != null) return true

        return runCatching {
            ServerSocket().apply {
                reuseAddress = true
                bind(InetSocketAddress(0), MAX_PENDING_CONNECTIONS)
            }
        }
            .onSuccess { socket ->
                server = socket
                // Replaces the whole state, which also clears any `lastError` left from an earlier
                // failed start. The pairing code is read once, here.
                _state.value = State(
                    running = true,
                    port = socket.localPort,
                    pairingCode = pairing.getPairingCode(),
                )
                acceptJob = scope.launch { acceptLoop(socket) }
                RallaViaDebugLog.state("REMOTE", "HOST_START port=${socket.localPort}")
            }
            .onFailure(::publishError)
            .isSuccess
    }

    // The server field is cleared before the socket is closed, so the accept loop's identity check
    // fails. Closing the socket makes a blocked `accept` throw `SocketException`, which ends the
    // loop. Revoking all pairings means trust does not carry over into the next start.
    fun stop() {
        synchronized(stateLock) {
            val socket = server ?: return
            server = null
            runCatching { socket.close() }
            acceptJob?.cancel()
            acceptJob = null
            // Closing the client sockets unblocks their blocking reads. Cancelling the jobs alone
            // would not interrupt those reads.
            clients.keys.forEach { client -> runCatching { client.close() } }
            clients.values.forEach { it.cancel() }
            clients.clear()
            activeClientKeys.clear()
            authorizedClientInfo.clear()
            pairing.revokeAll()
            _state.value = State()
            RallaViaDebugLog.state("REMOTE", "HOST_STOP")
        }
    }

    fun revokeClient(clientKey: String) {
        val revokedKey = clientKey.trim().take(160)
        if (revokedKey.isBlank()) return

        pairing.revoke(revokedKey)
        authorizedClientInfo.remove(revokedKey)
        // The matching sockets are collected into a list first and then removed. Cancelling the
        // job and closing the socket stops both its state loop and its command reader.
        activeClientKeys.entries
            .filter { it.value == revokedKey }
            .map { it.key }
            .forEach { socket ->
                activeClientKeys.remove(socket)
                clients[socket]?.cancel()
                runCatching { socket.close() }
            }
        publishClientState()
        RallaViaDebugLog.action("REMOTE", "HOST_REVOKE_CLIENT key=$revokedKey")
    }

    // Unlike `stop`, this also cancels the coroutine scope. Coroutines launched in it afterwards
    // do not run.
    override fun close() {
        stop()
        scope.cancel()
    }

    // The loop runs until the scope is cancelled, the server field no longer refers to this
    // socket, or the socket closes.
    private suspend fun acceptLoop(server: ServerSocket) {
        while (scope.isActive && this.server === server && !server.isClosed) {
            val socket = try {
                server.accept()
            } catch (_: SocketException) {
                break
            } catch (error: Throwable) {
                publishError(error)
                delay(250L)
                continue
            }

            // With four client jobs alive, including ones still handshaking, a fifth connection
            // gets a `host_full` error line and is closed.
            if (clients.size >= MAX_CLIENTS) {
                writeLine(socket, RemoteProtocolCodec.encodeError("host_full", "Too many Remote clients."))
                runCatching { socket.close() }
                continue
            }

            socket.tcpNoDelay = true
            socket.keepAlive = true
            // Starting lazily lets the job be registered and its cleanup handler attached before
            // `clientLoop` runs. A client that fails at once therefore still has its entry
            // removed.
            val job = scope.launch(start = CoroutineStart.LAZY) { clientLoop(socket) }
            clients[socket] = job
            // Runs however `clientLoop` ends (return, exception or cancel). It drops both map
            // entries, closes the socket and republishes the client list.
            job.invokeOnCompletion {
                clients.remove(socket)
                activeClientKeys.remove(socket)
                runCatching { socket.close() }
                publishClientState()
            }
            job.start()
        }
    }

    private suspend fun clientLoop(socket: Socket) {
        // After 5 seconds of silence the read throws a timeout, and the catch below drops the
        // peer.
        socket.soTimeout = HANDSHAKE_TIMEOUT_MS
        val helloLine = try {
            readLineLimited(socket.getInputStream())
        } catch (_: Exception) {
            // A peer that stays silent or disconnects before its hello is simply dropped.
            return
        }
        // A hello that fails to decode gets a `bad_hello` error carrying the decoder's message,
        // and the connection then closes through the completion handler.
        val hello = runCatching {
            RemoteProtocolCodec.decodeHello(helloLine)
        }.getOrElse { error ->
            writeLine(socket, RemoteProtocolCodec.encodeError("bad_hello", error.message ?: "Invalid hello."))
            return
        }

        val address = socket.inetAddress?.hostAddress ?: "unknown"
        val clientKey = "$address|${hello.clientName}"
        // A denial sends the reason code and a readable message, then returns, and the completion
        // handler closes the socket.
        when (val authorization = pairing.authorize(clientKey, hello)) {
            is AuthorizationResult.Denied -> {
                writeLine(
                    socket,
                    RemoteProtocolCodec.encodeError(
                        authorization.reason,
                        authorizationMessage(authorization.reason),
                    ),
                )
                return
            }
            is AuthorizationResult.Authorized -> {
                // Brings the local maps back in line with the keys the pairing session still
                // trusts, before this client is added.
                reconcileTrustedIdentities()
                // Only one live connection per client key is kept: older sockets with the same key
                // are cancelled and closed, and the new one takes over.
                activeClientKeys.entries
                    .filter { (activeSocket, key) -> key == clientKey && activeSocket !== socket }
                    .map { it.key }
                    .forEach { staleSocket ->
                        activeClientKeys.remove(staleSocket)
                        clients[staleSocket]?.cancel()
                        runCatching { staleSocket.close() }
                    }
                // The name is capped at 80 characters and the address at 64, for display in the
                // state.
                authorizedClientInfo[clientKey] = ClientIdentity(
                    clientName = hello.clientName.take(80),
                    address = address.take(64),
                )
                activeClientKeys[socket] = clientKey
                publishClientState()
                // `readOnly` is computed once here. A later change in `controlEnabledProvider` is
                // not sent again but is still checked on every command.
                writeLine(
                    socket,
                    RemoteProtocolCodec.encodeWelcome(
                        RemoteWelcome(
                            hostName = hostName,
                            sessionToken = authorization.sessionToken,
                            readOnly = !controlAvailable(),
                        ),
                    ),
                )
            }
        }

        // After the handshake, reads in the command reader block without a timeout.
        socket.soTimeout = 0
        val mutationGate = RemoteMutationGate()
        // This is launched in the host scope, not as a child of this coroutine, so the `finally`
        // block has to cancel it explicitly.
        val commandReader = scope.launch { commandLoop(socket, mutationGate) }
        // These are kept per connection, so each client first receives every payload in full and
        // afterwards only the ones that changed.
        var lastPayload: String? = null
        var lastCatalogPayload: String? = null
        var lastMixerCatalogPayload: String? = null
        try {
            while (scope.isActive && !socket.isClosed && socket.isConnected) {
                // A provider failure is recorded and this tick is skipped. The last payload stays
                // as it was, so the next tick tries again.
                val catalogPayload = catalogProvider?.let { provider ->
                    runCatching { RemoteCatalogCodec.encode(provider()) }
                        .getOrElse { error ->
                            publishError(error)
                            null
                        }
                }
                if (catalogPayload != null && catalogPayload != lastCatalogPayload) {
                    // A failed write means the client is gone. Breaking out lets `finally` close
                    // the socket, and the completion handler then cleans up.
                    if (!writeLine(socket, catalogPayload)) break
                    lastCatalogPayload = catalogPayload
                }
                val mixerCatalogPayload = mixerCatalogProvider?.let { provider ->
                    runCatching { RemoteMixerCatalogCodec.encode(provider()) }
                        .getOrElse { error ->
                            publishError(error)
                            null
                        }
                }
                if (mixerCatalogPayload != null && mixerCatalogPayload != lastMixerCatalogPayload) {
                    if (!writeLine(socket, mixerCatalogPayload)) break
                    lastMixerCatalogPayload = mixerCatalogPayload
                }

                val payload = try {
                    RemoteProtocolCodec.encodeSnapshot(snapshotProvider())
                } catch (error: Throwable) {
                    publishError(error)
                    // The retry wait has only a lower bound. With `stateIntervalMs` at 5000, a
                    // failure waits 5000 ms while a normal tick waits 2000 ms.
                    delay(stateIntervalMs.coerceAtLeast(MIN_STATE_INTERVAL_MS))
                    continue
                }
                if (payload != lastPayload) {
                    if (!writeLine(socket, payload)) break
                    lastPayload = payload
                }
                // The interval is clamped: 50 becomes 100, and 5000 becomes 2000.
                delay(stateIntervalMs.coerceIn(MIN_STATE_INTERVAL_MS, MAX_STATE_INTERVAL_MS))
            }
        } finally {
            // Cancelling the reader only marks it. The socket close on the next line is what
            // unblocks its pending read.
            commandReader.cancel()
            runCatching { socket.close() }
        }
    }

    // Any read failure, whether end of stream, a line over the size limit or an empty line, closes
    // the socket and ends the reader. The state loop's next write then fails too.
    private fun commandLoop(
        socket: Socket,
        mutationGate: RemoteMutationGate,
    ) {
        while (scope.isActive && !socket.isClosed && socket.isConnected) {
            val message = try {
                readLineLimited(socket.getInputStream())
            } catch (_: Throwable) {
                runCatching { socket.close() }
                return
            }

            // A line whose type is unknown or cannot be parsed gets an `unexpected_message` error,
            // but the connection stays open.
            when (runCatching { RemoteProtocolCodec.messageType(message) }.getOrNull()) {
                "command" -> handleLiveCommand(socket, message, mutationGate)
                "mixer_mutation" -> handleMixerCommand(socket, message, mutationGate)
                else -> writeLine(
                    socket,
                    RemoteProtocolCodec.encodeError("unexpected_message", "Expected a Remote command."),
                )
            }
        }
    }

    // Decodes the command, picks its mutation class, asks the gate, runs the handler, records the
    // outcome and writes one result line.
    private fun handleLiveCommand(
        socket: Socket,
        message: String,
        mutationGate: RemoteMutationGate,
    ) {
        runCatching { RemoteCommandCodec.decode(message) }
            .onSuccess { command ->
                val mutationClass = when (command.type) {
                    // The three stop commands count as `SAFETY` and all others as `DISCRETE`. The
                    // gate decides what each class allows.
                    RemoteCommandType.STOP,
                    RemoteCommandType.STOP_ALL,
                    RemoteCommandType.PAD_STOP_ALL -> RemoteMutationClass.SAFETY
                    else -> RemoteMutationClass.DISCRETE
                }
                // On `Replay` the stored result for this request id is sent again and the handler
                // is not called. A rate-limited request is recorded like any other result.
                when (val decision = mutationGate.before(command.requestId, mutationClass)) {
                    is RemoteMutationDecision.Replay -> {
                        writeLine(socket, RemoteCommandCodec.encodeResult(decision.result))
                        return
                    }
                    RemoteMutationDecision.RateLimited -> {
                        val limited = RemoteCommandResult(
                            requestId = command.requestId,
                            accepted = false,
                            message = "Remote command rate limit exceeded.",
                        )
                        mutationGate.record(limited)
                        writeLine(socket, RemoteCommandCodec.encodeResult(limited))
                        return
                    }
                    RemoteMutationDecision.Accept -> Unit
                }
                val handler = commandHandler
                // Disabled control is checked before a missing handler, so a host with control
                // turned off always reports that reason.
                val result = when {
                    !controlAvailable() -> RemoteCommandResult(
                        requestId = command.requestId,
                        accepted = false,
                        message = "Remote control is disabled on the Host.",
                    )
                    handler == null -> RemoteCommandResult(
                        requestId = command.requestId,
                        accepted = false,
                        message = "Live Remote control is unavailable on the Host.",
                    )
                    else -> runCatching { handler(command) }.getOrElse { error ->
                        RemoteCommandResult(
                            requestId = command.requestId,
                            accepted = false,
                            message = error.message ?: "Remote command failed.",
                        )
                    }
                }
                // Every outcome that got past the gate is recorded, including rejections and
                // handler exceptions turned into results.
                mutationGate.record(result)
                writeLine(socket, RemoteCommandCodec.encodeResult(result))
            }
            .onFailure { error ->
                writeLine(
                    socket,
                    RemoteProtocolCodec.encodeError(
                        "bad_command",
                        error.message ?: "Invalid Remote command.",
                    ),
                )
            }
    }

    // Follows the same path as `handleLiveCommand`, but with the mixer handler, its own messages
    // and a `bad_mixer_mutation` error on decode failure.
    private fun handleMixerCommand(
        socket: Socket,
        message: String,
        mutationGate: RemoteMutationGate,
    ) {
        runCatching { RemoteMixerCodec.decode(message) }
            .onSuccess { mutation ->
                val mutationClass = when (mutation.parameter) {
                    // Master volume, track volume and track pan are `CONTINUOUS`, and every other
                    // parameter is `DISCRETE`.
                    RemoteMixerParameter.MASTER_VOLUME,
                    RemoteMixerParameter.TRACK_VOLUME,
                    RemoteMixerParameter.TRACK_PAN -> RemoteMutationClass.CONTINUOUS
                    else -> RemoteMutationClass.DISCRETE
                }
                when (val decision = mutationGate.before(mutation.requestId, mutationClass)) {
                    is RemoteMutationDecision.Replay -> {
                        writeLine(socket, RemoteCommandCodec.encodeResult(decision.result))
                        return
                    }
                    RemoteMutationDecision.RateLimited -> {
                        val limited = RemoteCommandResult(
                            requestId = mutation.requestId,
                            accepted = false,
                            message = "Remote Mixer rate limit exceeded.",
                        )
                        mutationGate.record(limited)
                        writeLine(socket, RemoteCommandCodec.encodeResult(limited))
                        return
                    }
                    RemoteMutationDecision.Accept -> Unit
                }
                val handler = mixerHandler
                val result = when {
                    !controlAvailable() -> RemoteCommandResult(
                        requestId = mutation.requestId,
                        accepted = false,
                        message = "Remote control is disabled on the Host.",
                    )
                    handler == null -> RemoteCommandResult(
                        requestId = mutation.requestId,
                        accepted = false,
                        message = "Mixer Remote control is unavailable on the Host.",
                    )
                    else -> runCatching { handler(mutation) }.getOrElse { error ->
                        RemoteCommandResult(
                            requestId = mutation.requestId,
                            accepted = false,
                            message = error.message ?: "Remote Mixer mutation failed.",
                        )
                    }
                }
                mutationGate.record(result)
                writeLine(socket, RemoteCommandCodec.encodeResult(result))
            }
            .onFailure { error ->
                writeLine(
                    socket,
                    RemoteProtocolCodec.encodeError(
                        "bad_mixer_mutation",
                        error.message ?: "Invalid Mixer mutation.",
                    ),
                )
            }
    }

    // Needs at least one handler and a true answer from the provider, and a provider that throws
    // counts as false. Because it can be true with only one handler set, each command path still
    // checks its own handler.
    private fun controlAvailable(): Boolean =
        (commandHandler != null || mixerHandler != null) && runCatching { controlEnabledProvider() }.getOrDefault(false)

    // Display data for the state flow. The client key itself is the map key.
    private data class ClientIdentity(
        val clientName: String,
        val address: String,
    )

    // Sockets and stored identities whose key the pairing session no longer lists are dropped, and
    // those sockets are cancelled and closed.
    private fun reconcileTrustedIdentities() {
        val trustedKeys = pairing.authorizedClientKeys()
        activeClientKeys.entries
            .filter { it.value !in trustedKeys }
            .map { it.key }
            .forEach { socket ->
                activeClientKeys.remove(socket)
                clients[socket]?.cancel()
                runCatching { socket.close() }
            }
        authorizedClientInfo.keys
            .filter { it !in trustedKeys }
            .forEach(authorizedClientInfo::remove)
    }

    // Reads one byte at a time, skips CR and stops at LF. If no LF arrives, the loop stops once
    // the buffer passes `MAX_MESSAGE_BYTES`, and the check below then throws.
    private fun readLineLimited(input: InputStream): String {
        val output = ByteArrayOutputStream()
        while (output.size() <= RemoteProtocol.MAX_MESSAGE_BYTES) {
            val next = input.read()
            if (next == -1) throw SocketException("Remote peer closed the connection.")
            if (next == '\n'.code) break
            if (next != '\r'.code) output.write(next)
        }
        // This rejects both an oversized line and an empty one, such as a bare "\n".
        require(output.size() in 1..RemoteProtocol.MAX_MESSAGE_BYTES) {
            "Remote message exceeds the limit."
        }
        // Bytes are decoded only after the whole line is in, so multi-byte UTF-8 characters are
        // never split.
        return output.toString(Charsets.UTF_8.name())
    }

    // The state loop and the command reader write to the same socket. Locking on it keeps their
    // lines from interleaving. An oversized payload or any I/O error returns false without writing
    // a partial line.
    private fun writeLine(socket: Socket, payload: String): Boolean =
        synchronized(socket) {
            runCatching {
                val bytes = payload.toByteArray(Charsets.UTF_8)
                require(bytes.size <= RemoteProtocol.MAX_MESSAGE_BYTES) { "Remote payload exceeds the message limit." }
                socket.getOutputStream().apply {
                    write(bytes)
                    write('\n'.code)
                    flush()
                }
            }.isSuccess
        }

    // Turns pairing denial codes into user-facing text, and any unlisted code gets the generic
    // message.
    private fun authorizationMessage(reason: String): String =
        when (reason) {
            "protocol_mismatch" -> "Remote protocol version is not compatible with this RallaVia host."
            "pairing_required" -> "Enter the pairing code shown on the RallaVia host."
            "rate_limited" -> "Too many failed pairing attempts. Restart Host mode to reset pairing."
            "pairing_capacity" -> "This Host session already has the maximum number of trusted Remote devices. Revoke one locally first."
            else -> "Remote connection was not authorized."
        }

    // Connected clients are listed first, then sorted by name ignoring case, then by address.
    // `connectedClients` counts authorized sockets, not pending handshakes.
    private fun publishClientState() = synchronized(stateLock) {
        val activeKeys = activeClientKeys.values.toSet()
        val authorized = authorizedClientInfo.entries
            .map { (clientKey, info) ->
                RemoteAuthorizedClient(
                    clientKey = clientKey,
                    clientName = info.clientName,
                    address = info.address,
                    connected = clientKey in activeKeys,
                )
            }
            .sortedWith(
                compareByDescending<RemoteAuthorizedClient> { it.connected }
                    .thenBy { it.clientName.lowercase() }
                    .thenBy { it.address },
            )
        _state.value = _state.value.copy(
            connectedClients = activeClientKeys.size,
            authorizedClients = authorized,
        )
    }

    // Only the latest error is kept. When the error has no message, its class's simple name is
    // used instead.
    private fun publishError(error: Throwable) = synchronized(stateLock) {
        val message = error.message ?: error::class.java.simpleName
        RallaViaDebugLog.warning("REMOTE", "HOST_ERROR $message")
        _state.value = _state.value.copy(lastError = message)
    }
}

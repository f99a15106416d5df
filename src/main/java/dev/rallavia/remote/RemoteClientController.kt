/*
 * Wraps a RemoteClient and exposes its state, turning playback, pad and mixer actions into
 * commands or mixer mutations. A background coroutine watches that state and stores the host in
 * the trust store once per new session token while connected. A later connect to the same endpoint
 * without a pairing code can then reuse that token. Most actions return a Result instead of
 * throwing. Call close to shut the client and stop the watcher.
 */
package dev.rallavia.remote

import dev.rallavia.model.OutputBus
import dev.rallavia.model.StereoRoute
import dev.rallavia.pad.PadKey
import java.io.Closeable
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class RemoteClientController(filesDir: File) : Closeable {
    /**
     * SupervisorJob keeps a failure in one launched coroutine from cancelling the whole scope, and
     * the state watcher, including its trust.remember calls, runs on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val trust = RemoteTrustedHostStore(filesDir)
    private val client = RemoteClient()
    /**
     * Token last saved to the trust store, so a repeated emission with the same token does not
     * store the host again; only the collector coroutine writes it.
     */
    private var lastRememberedToken: String? = null

    val state = client.state

    init {
        scope.launch {
            // Skips any emission missing an endpoint, token or host name; for example, a connected
            // state with token "abc" is saved once, and later emissions carrying "abc" are ignored
            // until a different token appears.
            client.state.collect { remoteState ->
                val endpoint = remoteState.endpoint ?: return@collect
                val token = remoteState.sessionToken ?: return@collect
                val name = remoteState.hostName ?: return@collect
                if (remoteState.connected && token != lastRememberedToken) {
                    lastRememberedToken = token
                    trust.remember(TrustedRemoteHost(endpoint, name, token))
                }
            }
        }
    }

    /**
     * A parse failure or any exception from client.connect is returned inside the Result rather
     * than thrown.
     */
    fun connect(endpointText: String, pairingCode: String? = null): Result<Unit> = runCatching {
        val endpoint = checkNotNull(RemoteEndpoint.parse(endpointText)) { "Usa una dirección como 192.168.1.20:45678" }
        val trusted = trust.find(endpoint)
        // A stored session token is sent only when no pairing code was given, so entering a code
        // always pairs again; a blank code counts as none and is sent as null.
        client.connect(
            endpoint = endpoint,
            pairingCode = pairingCode?.trim()?.takeIf(String::isNotBlank),
            sessionToken = trusted?.sessionToken.takeIf { pairingCode.isNullOrBlank() },
        )
    }

    /**
     * Unlike connect, this is not wrapped in runCatching, so any exception from the client reaches
     * the caller.
     */
    fun reconnectTrusted(host: TrustedRemoteHost) {
        client.connect(host.endpoint, sessionToken = host.sessionToken)
    }

    fun playPause(): Result<Unit> = send(RemoteCommand(type = RemoteCommandType.PLAY_PAUSE))
    fun stop(): Result<Unit> = send(RemoteCommand(type = RemoteCommandType.STOP))
    fun stopAll(): Result<Unit> = send(RemoteCommand(type = RemoteCommandType.STOP_ALL))
    fun setClick(enabled: Boolean): Result<Unit> = send(RemoteCommand(type = RemoteCommandType.CLICK_SET, boolValue = enabled))
    fun setGuide(enabled: Boolean): Result<Unit> = send(RemoteCommand(type = RemoteCommandType.GUIDE_SET, boolValue = enabled))
    fun selectSection(sectionId: String): Result<Unit> = send(RemoteCommand(type = RemoteCommandType.SECTION_SELECT, targetId = sectionId))
    fun triggerPad(padId: String, key: PadKey): Result<Unit> = send(RemoteCommand(type = RemoteCommandType.PAD_TRIGGER, targetId = padId, stringValue = key.name))
    fun stopPad(padId: String): Result<Unit> = send(RemoteCommand(type = RemoteCommandType.PAD_STOP, targetId = padId))
    fun stopPads(): Result<Unit> = send(RemoteCommand(type = RemoteCommandType.PAD_STOP_ALL))

    /**
     * Continuous values (master volume, track volume and track pan) go through offerMixer, while
     * the mute, solo and routing settings below use sendMixer.
     */
    fun setMasterVolume(value: Float): Result<Unit> = client.offerMixer(
        RemoteMixerMutation(parameter = RemoteMixerParameter.MASTER_VOLUME, floatValue = value),
    )

    fun setTrackVolume(trackId: String, value: Float): Result<Unit> = client.offerMixer(
        RemoteMixerMutation(parameter = RemoteMixerParameter.TRACK_VOLUME, trackId = trackId, floatValue = value),
    )

    fun setTrackPan(trackId: String, value: Float): Result<Unit> = client.offerMixer(
        RemoteMixerMutation(parameter = RemoteMixerParameter.TRACK_PAN, trackId = trackId, floatValue = value),
    )

    fun setTrackMute(trackId: String, enabled: Boolean): Result<Unit> = client.sendMixer(
        RemoteMixerMutation(parameter = RemoteMixerParameter.TRACK_MUTE, trackId = trackId, boolValue = enabled),
    )

    fun setTrackSolo(trackId: String, enabled: Boolean): Result<Unit> = client.sendMixer(
        RemoteMixerMutation(parameter = RemoteMixerParameter.TRACK_SOLO, trackId = trackId, boolValue = enabled),
    )

    fun setTrackOutputRoute(trackId: String, route: StereoRoute): Result<Unit> = client.sendMixer(
        RemoteMixerMutation(parameter = RemoteMixerParameter.TRACK_OUTPUT_ROUTE, trackId = trackId, stringValue = route.name),
    )

    /**
     * The bus travels as its nativeCode integer, while the route and pad key are sent as enum
     * names.
     */
    fun setTrackOutputBus(trackId: String, bus: OutputBus): Result<Unit> = client.sendMixer(
        RemoteMixerMutation(parameter = RemoteMixerParameter.TRACK_OUTPUT_BUS, trackId = trackId, intValue = bus.nativeCode),
    )

    fun send(command: RemoteCommand): Result<Unit> = client.send(command)

    fun trustedHosts(): List<TrustedRemoteHost> = trust.list()

    /**
     * The stored host is always dropped, but the live connection is closed only when it uses this
     * endpoint.
     */
    fun forget(endpoint: RemoteEndpoint) {
        trust.forget(endpoint)
        if (state.value.endpoint == endpoint) {
            client.disconnect()
        }
    }

    fun disconnect() {
        client.disconnect()
    }

    /**
     * Cancelling the scope ends the state watcher, so no host is remembered after close.
     */
    override fun close() {
        client.close()
        scope.cancel()
    }
}

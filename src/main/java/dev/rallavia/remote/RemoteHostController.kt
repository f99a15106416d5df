/*
 * Connects a network remote server to the local audio engine, pad player and pad library. At
 * construction it builds a RemoteHostServer and gives it callbacks. The read callbacks (snapshot,
 * catalog, mixerCatalog) build views from the current engine and pad state each time they are
 * called. The write callbacks (handleCommand, handleMixerMutation) check a request, then call into
 * the engine or pads and reply with a RemoteCommandResult that carries the request id. A shared
 * control flag gates both write callbacks; it can only become true while the server reports
 * running, and stop and close clear it before shutting the server down.
 */
package dev.rallavia.remote

import dev.rallavia.audio.AudioEngineController
import dev.rallavia.model.OutputBus
import dev.rallavia.model.StereoRoute
import dev.rallavia.model.TrackType
import dev.rallavia.pad.PadController
import dev.rallavia.pad.PadKey
import dev.rallavia.pad.PadLibraryStore
import dev.rallavia.pad.PadSlot

import java.io.Closeable
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RemoteHostController(
    private val audio: AudioEngineController,
    private val pads: PadController,
    private val padLibrary: PadLibraryStore,
    hostName: String = "RallaVia",
) : Closeable {
    /**
     * Numbers each snapshot with a strictly increasing value starting at 1, and stays unique even
     * if snapshot is called from several threads at once.
     */
    private val sequence = AtomicLong(0)
    /**
     * Starts false, so a fresh host refuses every command and mixer change until the control flag
     * is enabled after the server is running.
     */
    private val _controlEnabled = MutableStateFlow(false)
    val controlEnabled: StateFlow<Boolean> = _controlEnabled.asStateFlow()

    /**
     * Each callback is a method reference or lambda, so the server reads live state whenever it
     * asks rather than a copy taken at construction.
     */
    private val server =
        RemoteHostServer(
            hostName = hostName,
            snapshotProvider = ::snapshot,
            controlEnabledProvider = { _controlEnabled.value },
            commandHandler = ::handleCommand,
            catalogProvider = ::catalog,
            mixerHandler = ::handleMixerMutation,
            mixerCatalogProvider = ::mixerCatalog,
        )
    val state: StateFlow<RemoteHostServer.State> = server.state

    fun start(): Boolean = server.start()

    /**
     * Clearing the flag first means any command that arrives while the server is shutting down is
     * refused instead of acting on the engine.
     */
    fun stop() {
        _controlEnabled.value = false
        server.stop()
    }

    /**
     * Enabling while the server is not running has no effect: with running false,
     * setControlEnabled(true) still stores false, so this must be called again after start
     * succeeds and the state shows running.
     */
    fun setControlEnabled(enabled: Boolean) {
        _controlEnabled.value = enabled && state.value.running
    }

    fun revokeClient(clientKey: String) {
        server.revokeClient(clientKey)
    }

    fun endpointLabels(): List<String> {
        val port = state.value.port
        if (port <= 0) return emptyList()
        return localIpv4Addresses().map { "$it:$port" }
    }

    /**
     * The gate is checked before the when, so a disabled host replies with a refusal and never
     * reads the command's fields. The when covers every command type, and each branch returns
     * either accepted or a refusal with a message.
     */
    private fun handleCommand(command: RemoteCommand): RemoteCommandResult {
        if (!_controlEnabled.value) {
            return RemoteCommandResult(
                requestId = command.requestId,
                accepted = false,
                message = "Remote control is disabled on the Host.",
            )
        }
        return when (command.type) {
            RemoteCommandType.PLAY_PAUSE -> {
                // Play and pause share one command, so the action depends on the engine's playing
                // state at the moment the command is handled.
                if (audio.state.value.isPlaying) {
                    audio.pause()
                } else {
                    audio.play()
                }
                accepted(command.requestId)
            }

            RemoteCommandType.STOP -> {
                audio.stop()
                accepted(command.requestId)
            }

            RemoteCommandType.STOP_ALL -> {
                pads.stopAll()
                audio.stopAll()
                accepted(command.requestId)
            }

            RemoteCommandType.CLICK_SET -> {
                // CLICK_SET and GUIDE_SET expect boolValue to be present; a null value throws out
                // of this method instead of giving a refusal.
                audio.setClickEnabled(command.boolValue!!)
                accepted(command.requestId)
            }

            RemoteCommandType.GUIDE_SET -> {
                audio.setGuideEnabled(command.boolValue!!)
                accepted(command.requestId)
            }

            RemoteCommandType.SECTION_SELECT -> {
                // The section is looked up by id in the current state, so an id from a catalog of
                // an earlier song is refused.
                val section =
                    audio.state.value.sections.firstOrNull {
                        it.id == command.targetId
                    } ?: return RemoteCommandResult(
                        command.requestId,
                        false,
                        "Section is no longer available.",
                    )
                audio.queueOrJumpSection(section)
                accepted(command.requestId)
            }

            RemoteCommandType.PAD_TRIGGER -> {
                // An unknown key name and a null stringValue both throw inside runCatching, and
                // both end as the "Pad key is invalid" refusal.
                val key = runCatching { PadKey.valueOf(command.stringValue!!) }
                    .getOrNull()
                    ?: return RemoteCommandResult(command.requestId, false, "Pad key is invalid.")
                val pad =
                    padLibrary.snapshot().slots.firstOrNull {
                        // Only playable slots can be triggered, which matches the pads listed by
                        // catalog.
                        it.id == command.targetId && it.isPlayable
                    } ?: return RemoteCommandResult(
                        command.requestId,
                        false,
                        "Pad family is no longer available.",
                    )
                pads.trigger(pad.id, key)
                accepted(command.requestId)
            }

            RemoteCommandType.PAD_STOP ->
                if (padLibrary.snapshot().slots.any { it.id == command.targetId }) {
                    pads.stop(command.targetId!!)
                    accepted(command.requestId)
                } else {
                    RemoteCommandResult(command.requestId, false, "Pad family is no longer available.")
                }

            RemoteCommandType.PAD_STOP_ALL -> {
                pads.stopAll()
                accepted(command.requestId)
            }
        }
    }

    private fun handleMixerMutation(mutation: RemoteMixerMutation): RemoteCommandResult {
        if (!_controlEnabled.value) {
            return RemoteCommandResult(
                requestId = mutation.requestId,
                accepted = false,
                message = "Remote control is disabled on the Host.",
            )
        }
        // Master volume is handled before the track lookup because it does not refer to a track.
        if (mutation.parameter == RemoteMixerParameter.MASTER_VOLUME) {
            audio.setMasterVolume(mutation.floatValue!!)
            return accepted(mutation.requestId)
        }

        val state = audio.state.value
        // The engine setters below take a position in the track list, so the id is turned into an
        // index against this same state snapshot.
        val trackIndex = state.tracks.indexOfFirst { it.id == mutation.trackId }
        if (trackIndex < 0) {
            return RemoteCommandResult(
                requestId = mutation.requestId,
                accepted = false,
                message = "Mixer track is no longer available.",
            )
        }
        val track = state.tracks[trackIndex]
        // Click tracks are refused here, and mixerCatalog leaves them out as well.
        if (TrackType.fromStorage(track.type) == TrackType.CLICK) {
            return RemoteCommandResult(
                requestId = mutation.requestId,
                accepted = false,
                message = "Imported Click reference is not remotely editable.",
            )
        }

        when (mutation.parameter) {
            RemoteMixerParameter.TRACK_VOLUME ->
                audio.setTrackVolume(trackIndex, mutation.floatValue!!)
            RemoteMixerParameter.TRACK_PAN -> {
                // Pan is accepted only when the track's route is BOTH; any other stored route
                // refuses the change.
                if (StereoRoute.fromStorage(track.outputRoute) != StereoRoute.BOTH) {
                    return RemoteCommandResult(
                        requestId = mutation.requestId,
                        accepted = false,
                        message = "Pan is disabled while this track uses a mono route.",
                    )
                }
                audio.setTrackPan(trackIndex, mutation.floatValue!!)
            }
            RemoteMixerParameter.TRACK_MUTE ->
                audio.setTrackMute(trackIndex, mutation.boolValue!!)
            RemoteMixerParameter.TRACK_SOLO ->
                audio.setTrackSolo(trackIndex, mutation.boolValue!!)
            RemoteMixerParameter.TRACK_OUTPUT_ROUTE ->
                audio.setTrackOutputRoute(
                    trackIndex,
                    StereoRoute.fromStorage(mutation.stringValue!!),
                )
            RemoteMixerParameter.TRACK_OUTPUT_BUS -> {
                val bus = OutputBus.fromStorage(mutation.intValue!!)
                // The bus must be one that availableForChannels returns for the current device
                // channel count, so a bus that needs more channels than the device has is refused.
                if (bus !in OutputBus.availableForChannels(state.outputChannelCount)) {
                    return RemoteCommandResult(
                        requestId = mutation.requestId,
                        accepted = false,
                        message = "That output bus is not available on the Host audio device.",
                    )
                }
                audio.setTrackOutputBus(trackIndex, bus)
            }
            // Master volume already returned above; this branch only keeps the when complete.
            RemoteMixerParameter.MASTER_VOLUME -> Unit
        }
        return accepted(mutation.requestId)
    }

    private fun accepted(requestId: String): RemoteCommandResult =
        RemoteCommandResult(requestId, true)

    /**
     * Each call bumps the sequence and reads the engine and pad state at that moment, including
     * whether remote control is enabled.
     */
    internal fun snapshot(): RemoteHostSnapshot {
        val state = audio.state.value
        val currentSection = state.currentSection
        val active = pads.state.value.activeVoices
        return RemoteHostSnapshot(
            sequence = sequence.incrementAndGet(),
            songId = state.song?.id,
            songTitle = state.song?.title,
            positionMs = state.positionMs,
            durationMs = state.durationMs,
            playing = state.isPlaying,
            engineState = state.engineState.name,
            sectionId = currentSection?.id,
            sectionName = currentSection?.name,
            masterVolume = state.masterVolume,
            clickEnabled = state.clickEnabled,
            guideEnabled = state.guideEnabled,
            padActiveVoices = active,
            remoteControlEnabled = _controlEnabled.value,
        )
    }

    /**
     * Lists only playable pads. selectedKey uses the key chosen on the pad player, or the slot's
     * sourceKey when none is chosen, and prepared is true when the pad player holds an entry for
     * that pad.
     */
    internal fun catalog(): RemoteCatalog {
        val state = audio.state.value
        val padState = pads.state.value
        val bank = padLibrary.snapshot()
        return RemoteCatalog(
            songId = state.song?.id,
            sections = state.sections.map {
                RemoteSectionSummary(it.id, it.name, it.startMs, it.endMs)
            },
            pads = bank.slots.filter(PadSlot::isPlayable).map { slot ->
                RemotePadSummary(
                    id = slot.id,
                    name = slot.name,
                    selectedKey = (padState.selectedKeyByPadId[slot.id] ?: slot.sourceKey).name,
                    prepared = padState.slotByPadId.containsKey(slot.id),
                )
            },
        ).normalized()
    }

    /**
     * Uses the same CLICK filter as handleMixerMutation, so every listed track can be changed
     * remotely.
     */
    internal fun mixerCatalog(): RemoteMixerCatalog {
        val state = audio.state.value
        return RemoteMixerCatalog(
            songId = state.song?.id,
            masterVolume = state.masterVolume,
            outputChannelCount = state.outputChannelCount,
            tracks = state.tracks.filter { TrackType.fromStorage(it.type) != TrackType.CLICK }.map {
                RemoteMixerTrack(
                    id = it.id,
                    name = it.name,
                    type = it.type,
                    volume = it.volume,
                    pan = it.pan,
                    muted = it.muted,
                    solo = it.solo,
                    outputRoute = it.outputRoute,
                    outputBus = it.outputBus,
                )
            },
        ).normalized()
    }

    private fun localIpv4Addresses(): List<String> = runCatching {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .asSequence()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { Collections.list(it.inetAddresses).asSequence() }
            .filterIsInstance<Inet4Address>()
            .filterNot(Inet4Address::isLoopbackAddress)
            .mapNotNull(Inet4Address::getHostAddress)
            .distinct()
            // Addresses with common LAN prefixes first, then alphabetical.
            .sortedWith(
                compareBy<String> { !(it.startsWith("192.168.") || it.startsWith("10.") || it.startsWith("172.")) }
                    .thenBy { it },
            )
            .toList()
    }.getOrDefault(emptyList())

    /**
     * Follows the same order as stop: the flag is cleared before the server is closed.
     */
    override fun close() {
        _controlEnabled.value = false
        server.close()
    }
}

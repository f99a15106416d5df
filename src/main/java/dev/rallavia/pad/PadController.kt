/*
 * Keeps a native pad audio engine in step with the pad library's bank and publishes the outcome as
 * a StateFlow of State. The init block starts three collectors: bank changes re-sync loaded pads
 * once prepared, audio master-volume changes recompute engine gain, and output-device or channel
 * changes are pushed to the engine. synchronizeBank and prepareKeyAndTrigger both run under
 * syncMutex, and loadedPads, which maps each pad id to its native slot and load signature, is only
 * touched inside them. A trigger plays at once when the pad is already loaded at the requested
 * key; otherwise a coroutine renders the key through the pitch cache, loads it and then plays.
 */
package dev.rallavia.pad

import dev.rallavia.audio.AudioEngineController
import dev.rallavia.debug.RallaViaDebugLog
import java.io.Closeable
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns its coroutine scope and the engine, so close() is what stops the collectors and releases
 * native resources.
 */
class PadController(
    private val library: PadLibraryStore,
    private val pitchCache: PadPitchCache,
    private val engine: PadAudioEngine,
    private val audio: AudioEngineController,
) : Closeable {
    /**
     * renderingPadId and renderingKey are non-null only while prepareKeyAndTrigger is transposing;
     * every exit path of that method clears them.
     */
    data class State(
        val slotByPadId: Map<String, Int> = emptyMap(),
        val selectedKeyByPadId: Map<String, PadKey> = emptyMap(),
        val cachedKeysByPadId: Map<String, Set<PadKey>> = emptyMap(),
        val prepared: Boolean = false,
        val loading: Boolean = false,
        val renderingPadId: String? = null,
        val renderingKey: PadKey? = null,
        val loadedPads: Int = 0,
        val activeVoices: Int = 0,
        val outputChannelCount: Int = 2,
        val outputFallback: Boolean = false,
        val lastError: String? = null,
    )

    /**
     * Everything whose change forces a reload: the audio file's path, modification time and size,
     * plus the pad's playback settings. synchronizeBank skips any pad whose new signature equals
     * the stored one.
     */
    private data class PadSignature(
        val path: String,
        val lastModified: Long,
        val length: Long,
        val mode: PadTriggerMode,
        val volume: Float,
        val pan: Float,
        val route: Int,
        val bus: Int,
        val chokeGroup: Int,
    )

    /**
     * Pairs the native engine slot with the signature it was loaded from.
     */
    private data class LoadedPad(
        val slot: Int,
        val signature: PadSignature,
    )

    /**
     * The SupervisorJob lets one failing collector or sync fail without cancelling the other
     * coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Stops a bank sync and a key render from picking native slots at the same time.
     */
    private val syncMutex = Mutex()
    private val loadedPads = LinkedHashMap<String, LoadedPad>()

    /**
     * Kept normalized and volatile because trigger reads it from caller threads while collectors
     * replace it.
     */
    @Volatile
    private var latestBank: PadBank = library.snapshot().normalized()

    @Volatile
    private var latestAudioMasterVolume: Float = audio.state.value.masterVolume

    @Volatile
    private var latestOutputDeviceId: Int? = null

    /**
     * When set, this value replaces the bank's masterVolume in applyMasterVolume until the bank's
     * own master volume changes.
     */
    @Volatile
    private var previewPadMasterVolume: Float? = null

    @Volatile
    private var latestOutputChannels: Int = 2

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    init {
        applyMasterVolume(latestBank)
        scope.launch {
            library.bank.collectLatest { bank ->
                val normalized = bank.normalized()
                // The preview is dropped only when the stored master volume differs, so unrelated
                // bank edits keep an in-progress preview, while a committed volume replaces it.
                if (normalized.settings.masterVolume != latestBank.settings.masterVolume) {
                    previewPadMasterVolume = null
                }
                latestBank = normalized
                applyMasterVolume(latestBank)
                // Before prepare, bank changes only update gain; loading waits for prepare() or
                // the first trigger.
                if (_state.value.prepared) synchronizeBank(latestBank)
            }
        }
        scope.launch {
            audio.state.map { it.masterVolume }.distinctUntilChanged().collect { masterVolume ->
                latestAudioMasterVolume = masterVolume
                applyMasterVolume(latestBank)
            }
        }
        scope.launch {
            audio.state
                .map { it.selectedOutputDeviceId to it.requestedOutputChannels }
                .distinctUntilChanged()
                .collect { (deviceId, channels) ->
                    latestOutputDeviceId = deviceId
                    latestOutputChannels = channels
                    // While unprepared the device is only remembered; synchronizeBank applies it
                    // on its first run.
                    if (_state.value.prepared) {
                        engine.setOutputDevice(deviceId, channels)
                        publishDiagnostics()
                    }
                }
        }
    }

    fun previewMasterVolume(value: Float) {
        // Example: 2.0 is stored as 1.25.
        previewPadMasterVolume = value.coerceIn(0f, 1.25f)
        applyMasterVolume(latestBank)
    }

    fun prepare() {
        // Skips if already prepared or a sync is marked in flight.
        if (_state.value.prepared || _state.value.loading) return
        scope.launch { synchronizeBank(latestBank) }
    }

    fun trigger(padId: String) {
        val pad = latestBank.slots.firstOrNull { it.id == padId } ?: return
        // With no key chosen yet the pad plays at its source key.
        val selectedKey = _state.value.selectedKeyByPadId[padId] ?: pad.sourceKey
        trigger(padId, selectedKey)
    }

    fun trigger(padId: String, targetKey: PadKey) {
        val snapshot = _state.value
        val warmSlot = snapshot.slotByPadId[padId]
        // The fast path needs the pad loaded, not being rendered, and loaded at exactly targetKey;
        // any mismatch goes through the slower path so a stale pitch is never played.
        if (
            snapshot.prepared &&
            !snapshot.loading &&
            snapshot.renderingPadId != padId &&
            warmSlot != null &&
            snapshot.selectedKeyByPadId[padId] == targetKey
        ) {
            triggerPrepared(padId, warmSlot, targetKey)
            return
        }
        scope.launch {
            // The first trigger prepares lazily; the sync and the key render take the mutex one
            // after the other.
            if (!_state.value.prepared) synchronizeBank(latestBank)
            prepareKeyAndTrigger(padId, targetKey)
        }
    }

    private suspend fun prepareKeyAndTrigger(padId: String, targetKey: PadKey) {
        syncMutex.withLock {
            val slot = latestBank.slots.firstOrNull { it.id == padId }
            if (slot == null || !slot.isPlayable) {
                _state.value = _state.value.copy(lastError = "Pad family is not available.")
                return
            }
            // Reuses the pad's current slot, otherwise the lowest index no loaded pad holds.
            // Example: slots 0, 1 and 3 taken gives 2.
            val nativeSlot = loadedPads[padId]?.slot
                ?: (0 until PadAudioEngine.MAX_PAD_SLOTS).firstOrNull { candidate -> loadedPads.values.none { it.slot == candidate } }
            if (nativeSlot == null) {
                _state.value = _state.value.copy(lastError = "No native pad slot is available.")
                return
            }
            // Rendering status is published before materialize, which may take time.
            _state.value = _state.value.copy(renderingPadId = padId, renderingKey = targetKey, lastError = null)
            val prepared = pitchCache.materialize(slot, targetKey)
            // The return leaves prepareKeyAndTrigger itself, releasing the lock, because onFailure
            // and withLock are inline.
            prepared.onFailure { error ->
                _state.value = _state.value.copy(renderingPadId = null, renderingKey = null, lastError = error.message ?: "Could not transpose pad.")
                return
            }
            val audioFile = prepared.getOrThrow()
            // Only the engine's copy points at the transposed file; the bank keeps the original
            // path.
            val transposedSlot = slot.copy(filePath = audioFile.absolutePath)
            if (!engine.load(nativeSlot, transposedSlot)) {
                _state.value = _state.value.copy(
                    renderingPadId = null,
                    renderingKey = null,
                    lastError = engine.diagnostics().lastError.ifBlank { "Could not load transposed pad." },
                )
                return
            }
            // Stores the transposed file's signature, which later syncs compare against to decide
            // whether to reload.
            loadedPads[padId] = LoadedPad(nativeSlot, signatureOf(slot, audioFile))
            val nextKeys = _state.value.selectedKeyByPadId + (padId to targetKey)
            // Cached keys are re-read after materialize so the newly rendered key is included.
            val nextCached = _state.value.cachedKeysByPadId + (padId to pitchCache.cachedKeys(slot))
            _state.value = _state.value.copy(
                slotByPadId = _state.value.slotByPadId + (padId to nativeSlot),
                selectedKeyByPadId = nextKeys,
                cachedKeysByPadId = nextCached,
                renderingPadId = null,
                renderingKey = null,
                lastError = null,
            )
            triggerPrepared(padId, nativeSlot, targetKey)
        }
    }

    private fun triggerPrepared(padId: String, nativeSlot: Int, targetKey: PadKey) {
        // A rejected trigger leaves the pad loaded; the reason comes from engine diagnostics.
        val accepted = engine.trigger(nativeSlot)
        publishDiagnostics()
        if (accepted) {
            _state.update { it.copy(lastError = null) }
            RallaViaDebugLog.action("PADS", "TRIGGER id=$padId slot=$nativeSlot key=${targetKey.displayLabel}")
        } else {
            val error = engine.diagnostics().lastError.ifBlank { "Pad trigger was rejected." }
            _state.update { it.copy(lastError = error) }
        }
    }

    fun stop(padId: String) {
        // A pad with no native slot is ignored.
        _state.value.slotByPadId[padId]?.let(engine::stop)
        publishDiagnostics()
    }

    fun stopAll() {
        engine.stopAll()
        publishDiagnostics()
    }

    fun refreshDiagnostics() = publishDiagnostics()

    private suspend fun synchronizeBank(bank: PadBank) {
        syncMutex.withLock {
            val normalized = bank.normalized()
            _state.update { it.copy(loading = true, lastError = null) }
            // Engine-wide settings are applied before any load.
            engine.setMaxPolyphony(normalized.settings.maxPolyphony)
            applyMasterVolume(normalized)
            engine.setOutputDevice(latestOutputDeviceId, latestOutputChannels)
            // Only the first 32 playable pads get a native slot.
            val playableSlots = normalized.slots.filter { it.isPlayable }.take(PadAudioEngine.MAX_PAD_SLOTS)
            val desiredIds = playableSlots.mapTo(LinkedHashSet()) { it.id }
            // Pads no longer wanted are unloaded first, so their slots are free for the assignment
            // below.
            loadedPads.keys
                .filterNot(desiredIds::contains)
                .forEach { padId -> loadedPads.remove(padId)?.let { engine.unload(it.slot) } }

            val usedSlots = loadedPads.values.mapTo(LinkedHashSet()) { it.slot }
            var firstFailure: String? = null
            val nextSelectedKeys = _state.value.selectedKeyByPadId.toMutableMap()
            val nextCachedKeys = mutableMapOf<String, Set<PadKey>>()
            playableSlots.forEach { slot ->
                val selectedKey = nextSelectedKeys[slot.id] ?: slot.sourceKey
                val audioFile = pitchCache.cachedOrSource(slot, selectedKey) ?: File(slot.filePath)
                // A selected key with no cached render falls back to the source file and the
                // source key, so state never claims a pitch that is not loaded. Example: D
                // selected with no D render plays the source file and records sourceKey.
                val resolvedKey = if (
                    selectedKey != slot.sourceKey &&
                    pitchCache.cachedOrSource(slot, selectedKey) == null
                ) {
                    slot.sourceKey
                } else {
                    selectedKey
                }
                nextSelectedKeys[slot.id] = resolvedKey
                nextCachedKeys[slot.id] = pitchCache.cachedKeys(slot)
                val audioPath = audioFile.absolutePath
                val signature = signatureOf(slot, audioFile)
                val loaded = loadedPads[slot.id]
                // An identical signature means the loaded audio is current, so no reload happens.
                if (loaded?.signature == signature) return@forEach

                val nativeSlot = loaded?.slot ?: (0 until PadAudioEngine.MAX_PAD_SLOTS).firstOrNull { it !in usedSlots }
                // With every slot taken the pad is skipped and stays out of slotByPadId.
                if (nativeSlot == null) return@forEach
                val accepted = engine.load(nativeSlot, slot.copy(filePath = audioPath))
                if (accepted) {
                    loadedPads[slot.id] = LoadedPad(nativeSlot, signature)
                    usedSlots.add(nativeSlot)
                } else if (firstFailure == null) {
                    firstFailure = engine.diagnostics().lastError.ifBlank { "Could not load ${slot.name}." }
                }
            }
            val snapshot = engine.diagnostics()
            val mapping = playableSlots.mapNotNull { slot -> loadedPads[slot.id]?.let { slot.id to it.slot } }.toMap()
            // State is rebuilt rather than copied, clearing rendering fields and dropping selected
            // keys of pads that left the bank.
            _state.value = State(
                slotByPadId = mapping,
                selectedKeyByPadId = nextSelectedKeys.filterKeys(desiredIds::contains),
                cachedKeysByPadId = nextCachedKeys,
                prepared = true,
                loading = false,
                loadedPads = snapshot.loadedPads,
                activeVoices = snapshot.activeVoices,
                outputChannelCount = snapshot.outputChannelCount,
                outputFallback = snapshot.multichannelFallback,
                lastError = firstFailure,
            )
            RallaViaDebugLog.state(
                "PADS",
                "BANK_SYNC_INCREMENTAL families=${snapshot.loadedPads} requested=${playableSlots.size} channels=${snapshot.outputChannelCount} fallback=${snapshot.multichannelFallback}",
            )
        }
    }

    private fun applyMasterVolume(bank: PadBank) {
        val controlled = previewPadMasterVolume ?: bank.settings.masterVolume
        // Audio master is capped at 1.25 and the product at 1.5. Example: 1.0 × 0.8 gives 0.8;
        // 1.25 × 1.4 gives 1.75, sent as 1.5.
        engine.setMasterVolume((latestAudioMasterVolume.coerceIn(0f, 1.25f) * controlled).coerceIn(0f, 1.5f))
    }

    private fun signatureOf(pad: PadSlot, audioFile: File): PadSignature = PadSignature(
        path = audioFile.absolutePath,
        lastModified = audioFile.lastModified(),
        length = audioFile.length(),
        mode = pad.mode,
        volume = pad.volume,
        pan = pad.pan,
        route = pad.outputRoute.nativeCode,
        bus = pad.outputBus.nativeCode,
        chokeGroup = pad.chokeGroup,
    )

    private fun publishDiagnostics() {
        val snapshot = engine.diagnostics()
        _state.update { current ->
            current.copy(
                loadedPads = snapshot.loadedPads,
                activeVoices = snapshot.activeVoices,
                outputChannelCount = snapshot.outputChannelCount,
                outputFallback = snapshot.multichannelFallback,
                lastError = snapshot.lastError.ifBlank { current.lastError },
            )
        }
    }

    override fun close() {
        // Collectors are cancelled first so none reaches the engine while it closes.
        scope.cancel()
        engine.stopAll()
        engine.close()
    }
}

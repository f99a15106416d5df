/*
 * Holds the UI's state and turns user commands into calls on the application's audio engine,
 * repository, importer, settings and guide components. Library data and settings are mirrored as
 * eagerly started StateFlows. Each long job (import, backup, guide work) runs in viewModelScope,
 * mostly on the IO dispatcher, and reports through its own MutableStateFlow with running, result
 * and error fields. init offers recovery of an interrupted session, keeps the session store
 * current, feeds settings changes to the engine and prepares guide cues. Setlist live mode keeps a
 * current index and preloads the next song, so a step forward can crossfade.
 */
package dev.rallavia.ui

import android.app.Application
import android.net.Uri
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.rallavia.RallaViaApplication
import dev.rallavia.arrangement.ArrangementPlanEntry
import dev.rallavia.audio.AudioDeviceManager
import dev.rallavia.audio.GuideSource
import dev.rallavia.audio.PlayerState
import dev.rallavia.backup.BackupProgress
import dev.rallavia.backup.BackupResult
import dev.rallavia.backup.BackupStage
import dev.rallavia.backup.RestoreResult
import dev.rallavia.importer.ImportProgress
import dev.rallavia.importer.ImportStage
import dev.rallavia.importer.SongImporter
import dev.rallavia.model.OutputBus
import dev.rallavia.model.SectionEntity
import dev.rallavia.model.SetlistBundle
import dev.rallavia.model.SongEntity
import dev.rallavia.model.StereoRoute
import dev.rallavia.settings.AppSettingsRepository
import dev.rallavia.settings.NativeGuideFeatureGate
import dev.rallavia.ui.startup.QuickSetupChoices
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The UI's one view model: it exposes the app's state as flows and hands every command to the
 * class that does the work. The helpers in this package's other files reach its internal members.
 */
class RallaViaViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * running is true from the start of runImport until the job ends; the final state carries
     * either result or error.
     */
    data class ImportUiState(
        val running: Boolean = false,
        val progress: ImportProgress = ImportProgress(0, ImportStage.PREPARING),
        val result: SongImporter.ImportResult? = null,
        val error: String? = null,
    )

    enum class BackupOperation { CREATE, RESTORE }

    /**
     * operation stays set on the final state too, so a result or error is shown against the right
     * job.
     */
    data class BackupUiState(
        val running: Boolean = false,
        val operation: BackupOperation = BackupOperation.CREATE,
        val progress: BackupProgress = BackupProgress(0, BackupStage.PREPARING),
        val backupResult: BackupResult? = null,
        val restoreResult: RestoreResult? = null,
        val error: String? = null,
    )

    /**
     * recovered is true while a stored session waits for the user to recover or dismiss it.
     */
    data class SessionRecoveryUiState(
        val recovered: Boolean = false,
        val songTitle: String? = null,
        val setlistName: String? = null,
    )

    data class LibraryActionUiState(val error: String? = null)

    data class GuidePackUiState(
        val installed: Boolean = false,
        val installing: Boolean = false,
        val languages: List<String> = emptyList(),
        val error: String? = null,
    )

    data class NativeGuideUiState(
        val available: Boolean = false,
        val canReanalyze: Boolean = false,
        val languages: List<String> = emptyList(),
        val currentLanguage: String? = null,
        val reanalyzing: Boolean = false,
        val rendering: Boolean = false,
        val progress: Int = 0,
        val error: String? = null,
    )

    /** Live mode over a setlist: songs in play order and the one playing now. */
    data class SetlistLiveUiState(
        val active: Boolean = false,
        val setlistId: String? = null,
        val setlistName: String? = null,
        val songs: List<SongEntity> = emptyList(),
        val currentIndex: Int = -1,
    ) {
        /**
         * Null when currentIndex is -1 or past the end of the list.
         */
        val currentSong: SongEntity? get() = songs.getOrNull(currentIndex)
        /**
         * Null when SetlistLiveNavigation gives no next index; preloadNextSetlistSong relies on
         * this.
         */
        val nextSong: SongEntity? get() = SetlistLiveNavigation.nextIndex(currentIndex, songs.size)?.let(songs::get)
    }

    data class MetadataSaveResult(val song: SongEntity, val generatedSections: Boolean)

    data class CueGuideUiState(val source: GuideSource)

    internal val app: RallaViaApplication = getApplication()

    /**
     * Eagerly started, so value is kept current from construction even before the UI subscribes;
     * the list is empty until the first read.
     */
    val songs: StateFlow<List<SongEntity>> =
        app.repository.observeSongs().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val setlists = app.repository.observeSetlists().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val player: StateFlow<PlayerState> = app.audio.state
    /**
     * Taken from the registry's controller, whose state is the app's arrangement runtime state.
     */
    val arrangementState = ArrangementUiRegistry.controller(this).state
    val outputs: StateFlow<List<AudioDeviceManager.OutputDevice>> = app.audioDevices.outputs
    val settings: StateFlow<AppSettingsRepository.Settings> =
        app.settings.settings.stateIn(viewModelScope, SharingStarted.Eagerly, AppSettingsRepository.Settings())
    // False until the stored settings are read, so the quick setup never flashes on a later start
    val quickSetupNeeded: StateFlow<Boolean> =
        app.settings.settings.map { !it.quickSetupDone }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    internal val _importState = MutableStateFlow(ImportUiState())
    val importState: StateFlow<ImportUiState> = _importState.asStateFlow()
    private val _guidePackState = MutableStateFlow(GuidePackUiState())
    val guidePackState: StateFlow<GuidePackUiState> = _guidePackState.asStateFlow()
    internal val _nativeGuideState = MutableStateFlow(NativeGuideUiState())
    val nativeGuideState: StateFlow<NativeGuideUiState> = _nativeGuideState.asStateFlow()
    private val _sessionRecoveryState = MutableStateFlow(SessionRecoveryUiState())
    val sessionRecoveryState: StateFlow<SessionRecoveryUiState> = _sessionRecoveryState.asStateFlow()
    internal val _backupState = MutableStateFlow(BackupUiState())
    val backupState: StateFlow<BackupUiState> = _backupState.asStateFlow()
    private val _libraryActionState = MutableStateFlow(LibraryActionUiState())
    val libraryActionState: StateFlow<LibraryActionUiState> = _libraryActionState.asStateFlow()
    private val _selectedSetlist = MutableStateFlow<SetlistBundle?>(null)
    val selectedSetlist: StateFlow<SetlistBundle?> = _selectedSetlist.asStateFlow()
    private val _setlistLiveState = MutableStateFlow(SetlistLiveUiState())
    val setlistLiveState: StateFlow<SetlistLiveUiState> = _setlistLiveState.asStateFlow()
    /**
     * Derived from the player's guide source; it starts as ORIGINAL before the first player value.
     */
    internal val cueGuide: StateFlow<CueGuideUiState> = player.map { CueGuideUiState(it.guideSource) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, CueGuideUiState(GuideSource.ORIGINAL))

    // The interrupted session read at start, held until the user recovers or dismisses it
    private var pendingSession: SessionStore.LiveSession? = null
    /**
     * Product name, type and channel count of the last output the user chose, used by
     * handleOutputDevicesChanged.
     */
    private var preferredOutput: PreferredOutputSignature? = null
    /**
     * Recent tap times for tapTempo, at most eight.
     */
    private val tapTimesMs = ArrayDeque<Long>()

    init {
        // The stored session is read before recording starts. While pendingSession is set,
        // recordSession writes nothing, so the interrupted session is not overwritten before the
        // user answers.
        viewModelScope.launch {
            pendingSession = withContext(Dispatchers.IO) { app.sessionStore.read() }
            pendingSession?.let { _sessionRecoveryState.value = SessionRecoveryUiState(true, it.songTitle, it.setlistName) }
            // Recorded on each load and each play/pause, so a crash leaves the last known place
            player.map { it.song to it.isPlaying }.distinctUntilChanged().collect { (song, _) -> recordSession(song) }
        }
        viewModelScope.launch {
            // Each settings value, including the first, reaches the engine. The loaded song's
            // guide state is rebuilt because it includes the current guide language.
            app.settings.settings.collect {
                applySettingsToAudio(it)
                app.audio.setVolumeLimit(it.volumeLimit)
                player.value.song?.let { song -> refreshNativeGuideState(song.id) }
            }
        }
        viewModelScope.launch {
            // Automation is loaded when the loaded song's id changes, not on every player update.
            player.map { it.song?.id }.distinctUntilChanged().collect { ensureCurrentAutomationLoaded() }
        }
        viewModelScope.launch {
            // Guide cues are prepared off the main thread before the guide pack state is first
            // published.
            withContext(Dispatchers.IO) { prepareGuideCues() }
            refreshGuidePacks(null)
        }
    }

    // A view model cleared with its activity finishing is a clean exit: nothing to recover
    override fun onCleared() {
        // While recovery is still pending the stored session is kept, so it can be offered again
        // on the next start.
        if (pendingSession == null) app.sessionStore.clear()
    }

    private suspend fun recordSession(song: SongEntity?) {
        // Nothing is written until the pending session has been recovered or dismissed.
        if (pendingSession != null) return
        // The setlist id and name are stored only while live mode is active.
        val live = _setlistLiveState.value.takeIf { it.active }
        withContext(Dispatchers.IO) {
            // With no song loaded there is nothing to come back to, so the store is cleared.
            if (song == null) {
                clearSessionStore()
            } else {
                app.sessionStore.save(
                    SessionStore.LiveSession(song.id, song.title, player.value.positionMs, live?.setlistId, live?.setlistName)
                )
            }
        }
    }

    fun dismissSessionRecovery() {
        pendingSession = null
        _sessionRecoveryState.value = SessionRecoveryUiState()
        // The recovery state is reset first, so the prompt disappears before the store is cleared
        // on IO.
        viewModelScope.launch(Dispatchers.IO) { clearSessionStore() }
    }

    /** Brings the interrupted song back at its last position, stopped, in its setlist if it had one. */
    fun recoverLiveSessionAsStop() {
        // The pending session is taken and cleared before the launch, so a second call does
        // nothing and recordSession resumes writing.
        val session = pendingSession ?: return
        pendingSession = null
        _sessionRecoveryState.value = SessionRecoveryUiState()
        viewModelScope.launch {
            // A setlist that can no longer be read falls back to loading the song on its own at
            // the saved position.
            val bundle = session.setlistId?.let { runCatching { fetchSetlistBundle(it) }.getOrNull() }
            if (bundle != null) {
                _selectedSetlist.value = bundle
                startLive(bundle, session.songId, session.positionMs)
            } else {
                loadSongInternal(session.songId, session.positionMs, unloadCurrent = true)
            }
        }
    }

    fun applyQuickSetup(choices: QuickSetupChoices) {
        // Each choice is written in turn within one launched block, ending with quickSetupDone,
        // which turns quickSetupNeeded false.
        updateSettings {
            setLiveMode(choices.liveMode)
            setPerformanceLock(choices.performanceLock)
            setClickSubdivision(choices.clickSubdivision)
            setCountInBars(choices.countInBars)
            setNativeGuideLanguage(choices.guideLanguage)
            setQuickSetupDone(true)
        }
    }

    fun skipQuickSetup() = updateSettings { setQuickSetupDone(true) }

    /** Writes settings; the collector in init hands the audio settings on to the engine. */
    fun updateSettings(change: suspend AppSettingsRepository.() -> Unit) {
        // The caller is not told when, or whether, the write finished.
        viewModelScope.launch { app.settings.change() }
    }

    fun importZip(uri: Uri) = runImport { app.importer.importZip(uri, it) }

    fun importFolder(treeUri: Uri) = runImport { app.importer.importFolder(treeUri, it) }

    fun importFiles(uris: List<Uri>) = runImport { app.importer.importFiles(uris, it) }

    private fun runImport(block: suspend ((ImportProgress) -> Unit) -> SongImporter.ImportResult) {
        // Published before the launch, so the UI shows the import as running at once; the final
        // state replaces it whole.
        _importState.value = ImportUiState(running = true)
        viewModelScope.launch {
            // Any exception thrown on the IO dispatcher becomes the error text: its message, or
            // else its class name.
            _importState.value = runCatching { withContext(Dispatchers.IO) { runImportResult(block) } }
                .fold({ ImportUiState(result = it) }, { ImportUiState(error = it.userMessage()) })
        }
    }

    fun dismissImportState() {
        _importState.value = ImportUiState()
    }

    // The UI's field order differs from the helpers'; all are strings, so they go by name
    fun saveSongMetadata(
        songId: String,
        title: String,
        artist: String,
        bpmText: String,
        key: String,
        timeSignature: String,
        gridOffsetMsText: String,
        notes: String,
        loadAfterSave: Boolean = false,
    ) {
        viewModelScope.launch {
            saveSongMetadataReload(
                loadAfterSave = loadAfterSave, songId = songId, bpmText = bpmText, timeSignature = timeSignature,
                gridOffsetMsText = gridOffsetMsText, title = title, artist = artist, key = key, notes = notes,
            )
        }
    }

    fun loadSong(songId: String) {
        // Always starts at 0 ms and unloads the current song first.
        viewModelScope.launch { loadSongInternal(songId, 0L, unloadCurrent = true) }
    }

    fun deleteSong(song: SongEntity) {
        viewModelScope.launch {
            runCatching {
                // The engine lets go of the song before its rows and folder are deleted.
                if (player.value.song?.id == song.id) unloadAudioAfterSongDelete()
                withContext(Dispatchers.IO) { deleteSongWithResult(song) }
                // The selected setlist is read again, since its entries for the deleted song were
                // removed with it.
                refreshSelectedSetlist()
            }.onFailure { _libraryActionState.value = LibraryActionUiState(it.userMessage()) }
        }
    }

    // Rows first: the song's files (tracks, guide, automation, cues) then go with its folder
    internal suspend fun deleteSongFromStorageAndDatabase(song: SongEntity): String {
        app.repository.deleteSong(song)
        File(app.filesDir, "library/${song.id}").deleteRecursively()
        return song.id
    }

    fun dismissLibraryActionState() {
        _libraryActionState.value = LibraryActionUiState()
    }

    fun createSetlist(name: String) {
        // The new setlist becomes the selected one.
        viewModelScope.launch { selectSetlist(app.repository.createSetlist(name).id) }
    }

    fun selectSetlist(setlistId: String) {
        viewModelScope.launch { _selectedSetlist.value = fetchSetlistBundleForSelection(setlistId) }
    }

    fun addSelectedToSetlist(songIds: List<String>) {
        // Without a selected setlist the call does nothing.
        val setlistId = _selectedSetlist.value?.setlist?.id ?: return
        viewModelScope.launch {
            app.repository.addSongsToSetlist(setlistId, songIds)
            refreshSelectedSetlist()
        }
    }

    fun reorderSetlistItems(orderedSongIds: List<String>) {
        val setlistId = _selectedSetlist.value?.setlist?.id ?: return
        viewModelScope.launch {
            app.repository.reorderSetlist(setlistId, orderedSongIds)
            refreshSelectedSetlist()
        }
    }

    private suspend fun refreshSelectedSetlist() {
        val id = _selectedSetlist.value?.setlist?.id ?: return
        // A failed read clears the selection instead of keeping stale entries.
        _selectedSetlist.value = runCatching { fetchSetlistBundleForSelection(id) }.getOrNull()
    }

    fun startSelectedSetlistLive() {
        val bundle = _selectedSetlist.value ?: return
        // The loaded song's id is passed on, so the starting index can land on it; playback starts
        // from 0.
        viewModelScope.launch { startLive(bundle, player.value.song?.id, 0L) }
    }

    private suspend fun startLive(bundle: SetlistBundle, songId: String?, positionMs: Long) {
        // A negative index means the setlist has no song to start with, and live mode is not
        // entered.
        val index = SetlistLiveNavigation.initialIndex(bundle.songs.map { it.id }, songId)
        if (index < 0) return
        _setlistLiveState.value = SetlistLiveUiState(true, bundle.setlist.id, bundle.setlist.name, bundle.songs, index)
        // The song is reloaded only when it is not already loaded or a saved position must be
        // restored. Starting live on the loaded song at 0 keeps playback as it is.
        if (player.value.song?.id != bundle.songs[index].id || positionMs > 0) {
            loadSongInternal(bundle.songs[index].id, positionMs, unloadCurrent = true)
        }
        // The following song is preloaded so nextSetlistSong can crossfade into it.
        preloadNextSetlistSong()
    }

    fun nextSetlistSong() {
        viewModelScope.launch { stepSetlist(SetlistLiveNavigation::nextIndex) }
    }

    fun previousSetlistSong() {
        viewModelScope.launch { stepSetlist(SetlistLiveNavigation::previousIndex) }
    }

    fun exitSetlistLive() {
        // Only the live state is reset; the loaded song is left as it is.
        _setlistLiveState.value = SetlistLiveUiState()
    }

    // The next song crossfades in when it is preloaded; any other step is a plain load
    private suspend fun stepSetlist(step: (Int, Int) -> Int?) {
        // A step outside live mode, or past either end (when the step returns null), does nothing.
        val live = _setlistLiveState.value.takeIf { it.active } ?: return
        val index = step(live.currentIndex, live.songs.size) ?: return
        val song = live.songs[index]
        // A crossfade needs the preloaded song to be this song and the engine to accept it. When
        // crossfadeToPreloaded returns false, the song is loaded plainly instead.
        if (player.value.preloadedSongId == song.id && app.audio.crossfadeToPreloaded(SETLIST_CROSSFADE_MS)) {
            refreshNativeGuideState(song.id)
        } else {
            loadSongInternal(song.id, 0L, unloadCurrent = true)
        }
        // The index moves only after the song has changed.
        _setlistLiveState.value = live.copy(currentIndex = index)
        preloadNextSetlistSong()
    }

    private suspend fun preloadNextSetlistSong() {
        // At the last song there is no next song, so nothing is preloaded.
        _setlistLiveState.value.nextSong?.let { app.audio.preloadSong(it.id) }
    }

    fun playPause() {
        if (player.value.isPlaying) pause() else play()
    }

    fun play() = app.audio.play()

    fun pause() = app.audio.pause()

    fun stop() = app.audio.stop()

    fun seekTo(positionMs: Long) {
        viewModelScope.launch { app.audio.seekTo(positionMs) }
    }

    /**
     * Clamped at zero: at 12 s it seeks to 0, not to -18 s.
     */
    fun rewind30s() = seekTo((player.value.positionMs - 30_000L).coerceAtLeast(0L))

    fun setAutoStart(enabled: Boolean) = app.audio.setAutoStart(enabled)

    fun setCountIn(bars: Int) = updateSettings { setCountInBars(bars) }

    /** Sets the tempo as a BPM; the engine takes it as a ratio of the song's own BPM. */
    fun setDisplayedTempo(bpm: Double) {
        // Without a song BPM there is nothing to divide by, so the call is ignored. A 120 BPM song
        // set to 90 gives a ratio of 0.75.
        val songBpm = player.value.song?.bpm ?: return
        app.audio.setTempoRatio((bpm / songBpm).toFloat())
    }

    // Taps more than two seconds apart start a new count; two taps are enough for a tempo
    fun tapTempo() {
        val now = SystemClock.uptimeMillis()
        // A gap of more than 2 000 ms since the last tap starts a new count.
        if (tapTimesMs.isNotEmpty() && now - tapTimesMs.last() > 2_000L) tapTimesMs.clear()
        tapTimesMs.addLast(now)
        // Only the last eight taps, seven intervals, are averaged, so a change of tempo shows
        // after a few taps.
        if (tapTimesMs.size > 8) tapTimesMs.removeFirst()
        if (tapTimesMs.size >= 2) {
            // Uses the average interval over the window: taps at 0, 500, 1000 and 1500 ms give 60
            // 000 × 3 / 1500 = 120 BPM. The coercion keeps two taps in the same millisecond from
            // dividing by zero.
            setDisplayedTempo(60_000.0 * (tapTimesMs.size - 1) / (tapTimesMs.last() - tapTimesMs.first()).coerceAtLeast(1L))
        }
    }

    /**
     * Inverts the click state that the player reports.
     */
    fun toggleMetronome() = setClickManual(!player.value.clickEnabled)

    fun setGain(trackIndex: Int, gain: Float) = setTrackVolumeManual(trackIndex, gain)

    fun setPan(trackIndex: Int, pan: Float) = setTrackPanManual(trackIndex, pan)

    fun setMute(trackIndex: Int, muted: Boolean) = setTrackMuteManual(trackIndex, muted)

    /**
     * Solo and route go straight to the engine, unlike gain, pan, mute and bus, which go through
     * the *Manual helpers.
     */
    fun setSolo(trackIndex: Int, solo: Boolean) = app.audio.setTrackSolo(trackIndex, solo)

    fun setTrackOutput(trackIndex: Int, route: StereoRoute) = app.audio.setTrackOutputRoute(trackIndex, route)

    fun setTrackChannel(trackIndex: Int, bus: OutputBus) = setTrackOutputBusManual(trackIndex, bus)

    fun setClickVolume(volume: Float) = app.audio.setClickVolume(volume)

    // Stored only: the root's effect on settings.clickBus brings it to the engine
    fun setClickBus(bus: OutputBus) = updateSettings { setClickBus(bus) }

    /**
     * Applies a stored bus to the engine without writing settings.
     */
    fun applyPersistedClickBus(bus: OutputBus) = app.audio.setClickBus(bus)

    internal fun setMaster(value: Float) = app.audio.setMasterVolume(value)

    internal fun setClick(enabled: Boolean) = app.audio.setClickEnabled(enabled)

    internal fun setGuide(enabled: Boolean) = app.audio.setGuideEnabled(enabled)

    internal fun setTrackVolume(index: Int, value: Float) = app.audio.setTrackVolume(index, value)

    internal fun setTrackPan(index: Int, value: Float) = app.audio.setTrackPan(index, value)

    internal fun setTrackMute(index: Int, value: Boolean) = app.audio.setTrackMute(index, value)

    internal fun setTrackOutputBus(index: Int, bus: OutputBus) = app.audio.setTrackOutputBus(index, bus)

    fun jumpToSection(section: SectionEntity) = app.audio.queueOrJumpSection(section)

    fun selectSection(section: SectionEntity) = jumpToSection(section)

    fun saveSection(section: SectionEntity) {
        viewModelScope.launch {
            // Sections are written before the engine reads them again.
            saveSectionWrite(section)
            app.audio.refreshSections()
        }
    }

    fun deleteSection(section: SectionEntity) {
        viewModelScope.launch {
            deleteSectionFromRepository(section)
            app.audio.refreshSections()
        }
    }

    /** Swaps the section with its neighbour in play order, delta -1 or +1. */
    fun moveSection(section: SectionEntity, delta: Int) {
        // Swaps the sortOrder values with the neighbour in the list read from the repository: a
        // section at 2 moved by -1, next to one at 1, ends at 1 and the other at 2.
        editSections { current ->
            val index = current.indexOfFirst { it.id == section.id }
            // At either end there is no neighbour; returning null makes editSections write
            // nothing.
            val other = current.getOrNull(index + delta) ?: return@editSections null
            current.map {
                when (it.id) {
                    section.id -> it.copy(sortOrder = other.sortOrder)
                    other.id -> it.copy(sortOrder = current[index].sortOrder)
                    else -> it
                }
            }
        }
    }

    fun setSectionPlan(plan: List<ArrangementPlanEntry>) = ArrangementUiRegistry.controller(this).setPlan(plan)

    fun setTimeSignature(timeSignature: String) {
        val song = player.value.song ?: return
        // Saves every field again unchanged except the time signature, with loadAfterSave set.
        saveSongMetadata(
            song.id, song.title, song.artist, song.bpm?.toString() ?: "", song.musicalKey ?: "", timeSignature,
            song.gridOffsetMs.toString(), song.notes, loadAfterSave = true,
        )
    }

    /** Splits the whole song into eight-bar sections from the grid offset; it needs a BPM. */
    fun autoSectionize() {
        val song = player.value.song ?: return
        val bpm = song.bpm ?: return
        // Beats per bar come from the numerator, or 4 when it cannot be read; "6/8" gives 6.
        val beatsPerBar = song.timeSignature.substringBefore('/').toIntOrNull() ?: 4
        // Eight bars in ms: at 120 BPM in 4/4, 8 × 4 × 60 000 / 120 = 16 000 ms.
        val lengthMs = (8 * beatsPerBar * 60_000.0 / bpm).toLong().coerceAtLeast(1L)
        // Sections start at 0, then at gridOffsetMs plus a multiple of the length, while before
        // the song's end. An offset of 500, a length of 16 000 and a 40 000 ms song give starts 0,
        // 16 500 and 32 500, so the first section also covers the offset. Each section ends where
        // the next starts and the last at the song's end. The current sections are ignored and
        // replaced.
        editSections { _ ->
            val starts = listOf(0L) + generateSequence(song.gridOffsetMs + lengthMs) { it + lengthMs }
                .takeWhile { it < player.value.durationMs }
            starts.mapIndexed { i, start ->
                val end = starts.getOrNull(i + 1) ?: player.value.durationMs
                // Colour 0, no cue count, and names numbered from 1.
                SectionEntity(UUID.randomUUID().toString(), song.id, "Parte ${i + 1}", start, end, i, 0L, false)
            }
        }
    }

    /** Splits the section under the playhead at the playhead. */
    fun createSectionAtCurrentCue() {
        // The position is read once, when the call is made, not when the edit runs.
        val positionMs = player.value.positionMs
        // The playhead must lie strictly inside a section, so a cut exactly at a start or end does
        // nothing. At 30 000 ms inside 20 000–40 000, the host becomes 20 000–30 000, a new 30
        // 000–40 000 section takes the next place, and every later section moves down one place.
        editSections { current ->
            val host = current.firstOrNull { positionMs > it.startMs && positionMs < it.endMs } ?: return@editSections null
            val added = SectionEntity(
                UUID.randomUUID().toString(), host.songId, "Sección ${current.size + 1}", positionMs, host.endMs,
                host.sortOrder + 1, host.colorArgb, host.cueCountEnabled,
            )
            current.map {
                when {
                    it.id == host.id -> it.copy(endMs = positionMs)
                    it.sortOrder > host.sortOrder -> it.copy(sortOrder = it.sortOrder + 1)
                    else -> it
                }
            } + added
        }
    }

    /** Back to the one "Full Song" placeholder that the importer starts a song with. */
    fun clearSections() {
        val song = player.value.song ?: return
        editSections {
            // Spans 0 to the player's duration, with sortOrder 0.
            listOf(SectionEntity(UUID.randomUUID().toString(), song.id, "Full Song", 0L, player.value.durationMs, 0, 0L, false))
        }
    }

    // Replaces the loaded song's sections only if nobody changed them since they were read
    private fun editSections(change: (List<SectionEntity>) -> List<SectionEntity>?) {
        // The sections are read fresh from the repository, so the change is applied to what is
        // stored.
        val songId = player.value.song?.id ?: return
        viewModelScope.launch {
            val current = app.repository.getSongBundle(songId)?.sections ?: return@launch
            val replacements = change(current) ?: return@launch
            // The check is against the list read above. When it returns false nothing is refreshed
            // and the edit is not retried.
            if (app.repository.replaceSectionsIfUnchanged(songId, current, replacements)) app.audio.refreshSections()
        }
    }

    internal suspend fun unloadCurrentSong() = app.audio.unloadForLibraryRestore()

    // With the generated guide switched on, a song whose guide was never rendered gets it from its
    // sections; true when a new guide was written
    internal suspend fun recoverNativeGuideSections(song: SongEntity): Boolean {
        // Does nothing when the feature gate is off or a guide file already exists. The empty
        // lambda ignores progress, and any failure returns false.
        if (!NativeGuideFeatureGate.enabled || app.nativeGuideReanalyzer.guideFile(song.id).isFile) return false
        return runCatching { app.nativeGuideReanalyzer.reanalyze(song.id, settings.value.nativeGuideLanguage) {} }.isSuccess
    }

    internal suspend fun refreshNativeGuideState(songId: String) {
        _nativeGuideState.value = buildNativeGuideState(songId)
    }

    internal suspend fun buildNativeGuideState(songId: String): NativeGuideUiState {
        // Languages are the distinct languages of the installed guide samples. Reanalysis needs at
        // least one language and one section.
        val languages = withContext(Dispatchers.IO) { app.guidePacks.listSamples().map { it.language }.distinct() }
        val sections = app.repository.getSongBundle(songId)?.sections.orEmpty()
        return NativeGuideUiState(
            available = app.nativeGuideReanalyzer.guideFile(songId).isFile,
            canReanalyze = languages.isNotEmpty() && sections.isNotEmpty(),
            languages = languages,
            currentLanguage = settings.value.nativeGuideLanguage,
        )
    }

    fun setNativeGuideLanguage(language: String) = updateSettings { setNativeGuideLanguage(language) }

    fun reanalyzeNativeGuide() {
        val song = player.value.song ?: return
        viewModelScope.launch {
            // The error text, if any, is put on a freshly built state, so the other fields reflect
            // the files after the attempt.
            val error = runCatching { reanalyzeNativeGuideError(song) }.exceptionOrNull()?.userMessage()
            _nativeGuideState.value = buildNativeGuideState(song.id).copy(error = error)
        }
    }

    fun installGuidePack(uri: Uri) {
        // installing shows at once and the previous error is cleared; refreshGuidePacks later
        // rebuilds the state with installing false.
        _guidePackState.value = _guidePackState.value.copy(installing = true, error = null)
        viewModelScope.launch {
            val error = runCatching { installGuidePackAndPrepare(uri) }.exceptionOrNull()?.userMessage()
            refreshGuidePacks(error)
        }
    }

    fun removeGuidePack() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                app.guidePacks.remove()
                // Cues are rebuilt after removal, on IO as at start.
                prepareGuideCues()
            }
            refreshGuidePacks(null)
        }
    }

    private suspend fun refreshGuidePacks(error: String?) {
        val languages = withContext(Dispatchers.IO) { app.guidePacks.listSamples().map { it.language }.distinct() }
        // installed means that at least one sample language is present.
        _guidePackState.value = GuidePackUiState(languages.isNotEmpty(), false, languages, error)
        // Also rebuilds the loaded song's guide state, whose languages come from the same packs.
        player.value.song?.let { refreshNativeGuideState(it.id) }
    }

    fun createLibraryBackup(treeUri: Uri) {
        _backupState.value = BackupUiState(running = true, operation = BackupOperation.CREATE)
        viewModelScope.launch {
            _backupState.value = runCatching { withContext(Dispatchers.IO) { createBackupWithProgress(treeUri) } }.fold(
                { BackupUiState(operation = BackupOperation.CREATE, backupResult = it) },
                { BackupUiState(operation = BackupOperation.CREATE, error = it.userMessage()) },
            )
        }
    }

    // The loaded song is unloaded while its files are replaced and loaded again if it survived
    fun restoreLibraryBackup(uri: Uri) {
        // Captured before anything is unloaded, so the song can be looked up again after the
        // restore.
        val previousSongId = player.value.song?.id
        _backupState.value = BackupUiState(running = true, operation = BackupOperation.RESTORE)
        viewModelScope.launch {
            _backupState.value = runCatching {
                // Audio lets go of the library files before they are replaced.
                unloadAudioForLibraryRestore()
                withContext(Dispatchers.IO) { restoreLibraryBackupRestore(uri) }
            }.fold(
                { BackupUiState(operation = BackupOperation.RESTORE, restoreResult = it) },
                { BackupUiState(operation = BackupOperation.RESTORE, error = it.userMessage()) },
            )
            // Runs whether the restore succeeded or failed. The song is reloaded at 0 only if the
            // lookup still finds it, and without another unload, since audio was unloaded above.
            previousSongId?.let { if (restoreLibraryBackupSongLookup(it) != null) loadSongInternal(it, 0L, false) }
            refreshSelectedSetlist()
        }
    }

    fun dismissBackupState() {
        _backupState.value = BackupUiState()
    }

    fun refreshOutputDevices() = app.audioDevices.refresh()

    fun selectOutput(deviceId: Int) {
        // A plain selection is remembered with two channels.
        rememberOutput(deviceId, 2)
        app.audio.setOutputDevice(deviceId)
    }

    fun setMultichannelOutputDevice(deviceId: Int, channels: Int) {
        rememberOutput(deviceId, channels)
        app.audio.setOutputDevice(deviceId, channels)
    }

    private fun rememberOutput(deviceId: Int, channels: Int) {
        // An id that is not in the current list leaves the preference unchanged.
        outputs.value.firstOrNull { it.id == deviceId }
            ?.let { preferredOutput = PreferredOutputSignature(it.productName, it.type, channels) }
    }

    // Device ids change when an interface is plugged in again, so the choice is found by name and type
    fun handleOutputDevicesChanged(devices: List<AudioDeviceManager.OutputDevice>) {
        val wanted = preferredOutput ?: return
        // Matched by product name, type and the remembered channel count; the first match wins.
        val device = devices.firstOrNull {
            PreferredOutputSignature(it.productName, it.type, wanted.requestedChannels) == wanted
        } ?: return
        // Switches only when the player is not already on that id, so a repeated device list does
        // not reopen the output.
        if (player.value.selectedOutputDeviceId != device.id) app.audio.setOutputDevice(device.id, wanted.requestedChannels)
    }

    fun setVolumeLimit(limit: Float) = updateSettings { setVolumeLimit(limit) }

    fun testOutputChannel(channel: Int) = app.audio.testOutputChannel(channel)

    /**
     * Falls back to the exception's class name when it has no message.
     */
    private fun Throwable.userMessage(): String = message ?: javaClass.simpleName

    private companion object {
        /**
         * The crossfade length in ms for a step onto a preloaded next song.
         */
        const val SETLIST_CROSSFADE_MS = 3_000
    }
}

/** The guide source of the loaded song; a top-level property so screens can import it. */
val RallaViaViewModel.cueGuideState: StateFlow<RallaViaViewModel.CueGuideUiState>
    get() = cueGuide

/*
 * Keeps the app's services as public lateinit properties on the Application subclass, so code
 * holding the application instance reaches the same objects. Only onCreate assigns them, through
 * the private setters, and reading one before it has run throws
 * UninitializedPropertyAccessException. Several stores take filesDir instead of a Context, so
 * their data sits in the app's private files directory. Most controllers take the shared
 * AudioEngineController, so their commands go through one transport.
 */
package dev.rallavia

import android.app.Application
import dev.rallavia.arrangement.ArrangementController
import dev.rallavia.audio.AudioDeviceManager
import dev.rallavia.audio.AudioEngineController
import dev.rallavia.audio.NativeAudioEngine
import dev.rallavia.audio.RehearsalMixExporter
import dev.rallavia.automation.AutomationController
import dev.rallavia.automation.AutomationStore
import dev.rallavia.backup.LibraryBackupManager
import dev.rallavia.data.LibraryRepository
import dev.rallavia.data.RallaViaDatabase
import dev.rallavia.guide.GuidePackManager
import dev.rallavia.guide.NativeGuideReanalyzer
import dev.rallavia.importer.SongImporter
import dev.rallavia.metadata.MetadataAwareSongImporter
import dev.rallavia.metadata.SongMetadataEnricher
import dev.rallavia.midi.MidiClockController
import dev.rallavia.midi.MidiDeviceManager
import dev.rallavia.midi.MidiLearnController
import dev.rallavia.midi.MidiMappingStore
import dev.rallavia.midi.MidiTimelineCueController
import dev.rallavia.midi.MidiTimelineCueStore
import dev.rallavia.pad.PadAudioEngine
import dev.rallavia.pad.PadController
import dev.rallavia.pad.PadImporter
import dev.rallavia.pad.PadLibraryStore
import dev.rallavia.pad.PadPitchCache
import dev.rallavia.remote.RemoteClientController
import dev.rallavia.remote.RemoteHostController
import dev.rallavia.settings.AppSettingsRepository
import dev.rallavia.show.ShowStore
import dev.rallavia.stagepack.StagePackManager
import dev.rallavia.timecode.TimecodeAudioEngine
import dev.rallavia.timecode.TimecodeController
import dev.rallavia.timecode.TimecodeStore
import dev.rallavia.ui.SessionStore

/**
 * Owns every application-lifetime object, built once in dependency order around the one shared
 * NativeAudioEngine, and closes them in reverse order.
 */
class RallaViaApplication : Application() {
    /**
     * Built first because the audio controller, mix exporter, automation, timecode, pad pitch
     * cache, MIDI clock and MIDI cue controller all take it; it is closed last.
     */
    lateinit var native: NativeAudioEngine private set
    lateinit var database: RallaViaDatabase private set
    lateinit var repository: LibraryRepository private set
    lateinit var settings: AppSettingsRepository private set
    /**
     * Automation, arrangement, timecode, pads, the remote host and every MIDI controller drive
     * playback through this one instance.
     */
    lateinit var audio: AudioEngineController private set
    lateinit var audioDevices: AudioDeviceManager private set
    /**
     * The plain SongImporter and the SongMetadataEnricher are made inline during its construction
     * and are kept only by this importer.
     */
    lateinit var importer: MetadataAwareSongImporter private set
    lateinit var stagePacks: StagePackManager private set
    lateinit var backupManager: LibraryBackupManager private set
    lateinit var shows: ShowStore private set
    lateinit var sessionStore: SessionStore private set
    lateinit var guidePacks: GuidePackManager private set
    lateinit var nativeGuideReanalyzer: NativeGuideReanalyzer private set
    lateinit var rehearsalMixExporter: RehearsalMixExporter private set
    lateinit var automation: AutomationStore private set
    lateinit var automationController: AutomationController private set
    lateinit var arrangement: ArrangementController private set
    lateinit var timecodeController: TimecodeController private set
    lateinit var padLibrary: PadLibraryStore private set
    lateinit var padPitchCache: PadPitchCache private set
    lateinit var pads: PadController private set
    lateinit var padImporter: PadImporter private set
    lateinit var remoteHost: RemoteHostController private set
    lateinit var remoteClient: RemoteClientController private set
    lateinit var midiDevices: MidiDeviceManager private set
    lateinit var midiMappings: MidiMappingStore private set
    lateinit var midiLearn: MidiLearnController private set
    lateinit var midiClock: MidiClockController private set
    lateinit var midiTimelineCues: MidiTimelineCueStore private set
    lateinit var midiTimelineCueController: MidiTimelineCueController private set

    override fun onCreate() {
        super.onCreate()
        native = NativeAudioEngine()
        // Opened before the repository, which is built on it.
        database = RallaViaDatabase.open(this)
        repository = LibraryRepository(database)
        settings = AppSettingsRepository(this)
        // Needs the repository and the native engine above it, so every later line that passes
        // audio depends on this one coming first.
        audio = AudioEngineController(repository, native)
        audioDevices = AudioDeviceManager(this)
        importer = MetadataAwareSongImporter(
            this, repository, settings, SongImporter(this, repository), SongMetadataEnricher(settings)
        )
        stagePacks = StagePackManager(this, repository)
        backupManager = LibraryBackupManager(this, repository)
        shows = ShowStore(filesDir)
        sessionStore = SessionStore(filesDir)
        guidePacks = GuidePackManager(this)
        nativeGuideReanalyzer = NativeGuideReanalyzer(this, repository, guidePacks)
        rehearsalMixExporter = RehearsalMixExporter(this, native)
        automation = AutomationStore(filesDir)
        // Automation comes before arrangement because the arrangement controller hands each
        // entered step to it.
        automationController = AutomationController(automation, audio, native)
        arrangement = ArrangementController(audio, automationController)
        // The timecode store and the timecode audio engine are created inline and held only by
        // this controller.
        timecodeController = TimecodeController(TimecodeStore(filesDir), TimecodeAudioEngine(), audio, native)
        padLibrary = PadLibraryStore(filesDir)
        padPitchCache = PadPitchCache(this, native)
        // Shares the pad library with the importer and the remote host built below, and the pitch
        // cache with the importer. The PadAudioEngine is held only here.
        pads = PadController(padLibrary, padPitchCache, PadAudioEngine(), audio)
        padImporter = PadImporter(this, padLibrary, padPitchCache)
        remoteHost = RemoteHostController(audio, pads, padLibrary)
        remoteClient = RemoteClientController(filesDir)
        midiDevices = MidiDeviceManager(this)
        midiMappings = MidiMappingStore(this)
        // The device manager is built before the learn, clock and cue controllers, which all take
        // that same instance.
        midiLearn = MidiLearnController(midiDevices, midiMappings, audio)
        midiClock = MidiClockController(filesDir, midiDevices, audio, native)
        midiTimelineCues = MidiTimelineCueStore(filesDir)
        midiTimelineCueController = MidiTimelineCueController(midiDevices, midiTimelineCues, audio, native)
    }

    // Android never calls this on a device (the process is killed); Robolectric calls it after each
    // test, which is where the threads and sockets must stop.
    override fun onTerminate() {
        // Closing runs from the MIDI and remote controllers down through pads, timecode,
        // arrangement and automation to the transport, so the users of the audio controller stop
        // before it does. The database and then the native engine close last.
        midiTimelineCueController.close()
        midiClock.close()
        midiDevices.close()
        remoteClient.close()
        remoteHost.close()
        pads.close()
        timecodeController.close()
        arrangement.close()
        automationController.close()
        audioDevices.close()
        audio.close()
        database.close()
        native.close()
        // The framework call comes after everything above is closed.
        super.onTerminate()
    }
}

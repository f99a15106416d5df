/*
 * Exposes the app-wide preferences as one Settings flow backed by a Preferences DataStore, and
 * writes each field through its own typed setter. On every read, each stored key is mapped onto a
 * Settings value, and any key that is absent or unrecognised falls back to the data class default.
 * Writes all go through the generic set, which edits a single key per call. Each emitted value
 * also copies the experimental guide flag into NativeGuideFeatureGate, so the gate only follows
 * stored settings while something collects the flow.
 */
package dev.rallavia.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dev.rallavia.audio.ClickSubdivision
import dev.rallavia.model.OutputBus
import dev.rallavia.model.StereoRoute
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Declared at top level so the preferencesDataStore delegate yields a single instance for this
 * file name; every read and every write in the repository goes through it.
 */
internal val Context.rallaViaDataStore: DataStore<Preferences> by preferencesDataStore(name = "rallavia_settings")

/**
 * App-wide preferences, kept in the rallavia_settings DataStore.
 */
class AppSettingsRepository(private val context: Context) {
    // These defaults double as the reader's fallbacks: a key never written, or a stored value that
    // no longer matches an enum entry, resolves to the value given here.
    data class Settings(
        val quickSetupDone: Boolean = false,
        val liveMode: Boolean = false,
        val performanceLock: Boolean = false,
        val clickSubdivision: ClickSubdivision = ClickSubdivision.QUARTERS,
        val clickRoute: StereoRoute = StereoRoute.BOTH,
        val clickBus: OutputBus = OutputBus.OUT_1_2,
        val countInBars: Int = 1,
        val volumeLimit: Float = 1f,
        val nativeGuideLanguage: String = "auto",
        val nativeGuideExperimental: Boolean = false,
        val metadataOnlineLookupEnabled: Boolean = true,
        val metadataLocalAnalysisEnabled: Boolean = true,
        val metadataArtworkEnabled: Boolean = true,
        // null keeps the lookup services' own addresses; a run points both at a local stand-in.
        val metadataServiceBaseUrl: String? = null,
    )

    // The flow is cold, so the mapping and the gate update run for each collector on each
    // DataStore emission. For example, a stored click_subdivision string that matches no
    // ClickSubdivision name reads back as QUARTERS.
    val settings: Flow<Settings> = context.rallaViaDataStore.data.map { prefs ->
        val defaults = Settings()
        /**
         * The also step runs on every emission, so the global gate holds whatever
         * nativeGuideExperimental value any collector read last.
         */
        Settings(
            quickSetupDone = prefs[QUICK_SETUP_DONE] ?: defaults.quickSetupDone,
            liveMode = prefs[LIVE_MODE] ?: defaults.liveMode,
            performanceLock = prefs[PERFORMANCE_LOCK] ?: defaults.performanceLock,
            clickSubdivision = ClickSubdivision.entries.firstOrNull { it.name == prefs[CLICK_SUBDIVISION] }
                ?: defaults.clickSubdivision,
            clickRoute = prefs[CLICK_ROUTE]?.let(StereoRoute::fromStorage) ?: defaults.clickRoute,
            clickBus = prefs[CLICK_BUS]?.let(OutputBus::fromStorage) ?: defaults.clickBus,
            countInBars = prefs[COUNT_IN_BARS] ?: defaults.countInBars,
            volumeLimit = prefs[VOLUME_LIMIT] ?: defaults.volumeLimit,
            nativeGuideLanguage = prefs[NATIVE_GUIDE_LANGUAGE] ?: defaults.nativeGuideLanguage,
            nativeGuideExperimental = prefs[NATIVE_GUIDE_EXPERIMENTAL] ?: defaults.nativeGuideExperimental,
            metadataOnlineLookupEnabled = prefs[METADATA_ONLINE] ?: defaults.metadataOnlineLookupEnabled,
            metadataLocalAnalysisEnabled = prefs[METADATA_LOCAL] ?: defaults.metadataLocalAnalysisEnabled,
            metadataArtworkEnabled = prefs[METADATA_ARTWORK] ?: defaults.metadataArtworkEnabled,
            metadataServiceBaseUrl = prefs[METADATA_SERVICE_BASE_URL]?.ifBlank { null },
        ).also { NativeGuideFeatureGate.update(it.nativeGuideExperimental) }
    }

    // Setters do no range checks, and the value is stored as given: setCountInBars(-1) persists
    // -1, and the reader returns -1.
    suspend fun setQuickSetupDone(done: Boolean) = set(QUICK_SETUP_DONE, done)
    suspend fun setLiveMode(enabled: Boolean) = set(LIVE_MODE, enabled)
    suspend fun setPerformanceLock(enabled: Boolean) = set(PERFORMANCE_LOCK, enabled)
    // Stored by enum name and matched back by name, so renaming an entry makes existing stored
    // values fall back to QUARTERS.
    suspend fun setClickSubdivision(subdivision: ClickSubdivision) = set(CLICK_SUBDIVISION, subdivision.name)
    // The route is written as its enum name but read back through StereoRoute.fromStorage, and the
    // default applies when that lookup yields nothing.
    suspend fun setClickRoute(route: StereoRoute) = set(CLICK_ROUTE, route.name)
    // The bus is stored as its int nativeCode rather than its name, and it is read back through
    // OutputBus.fromStorage.
    suspend fun setClickBus(bus: OutputBus) = set(CLICK_BUS, bus.nativeCode)
    suspend fun setCountInBars(bars: Int) = set(COUNT_IN_BARS, bars)
    suspend fun setVolumeLimit(limit: Float) = set(VOLUME_LIMIT, limit)
    suspend fun setNativeGuideLanguage(language: String) = set(NATIVE_GUIDE_LANGUAGE, language)
    suspend fun setNativeGuideExperimental(enabled: Boolean) = set(NATIVE_GUIDE_EXPERIMENTAL, enabled)
    suspend fun setMetadataOnlineLookupEnabled(enabled: Boolean) = set(METADATA_ONLINE, enabled)
    suspend fun setMetadataLocalAnalysisEnabled(enabled: Boolean) = set(METADATA_LOCAL, enabled)
    suspend fun setMetadataArtworkEnabled(enabled: Boolean) = set(METADATA_ARTWORK, enabled)
    // A String key cannot hold null, so null is written as an empty string. The reader turns any
    // blank value back into null, so null, "" and "  " all read as null.
    suspend fun setMetadataServiceBaseUrl(url: String?) = set(METADATA_SERVICE_BASE_URL, url.orEmpty())

    // Each call is a separate edit transaction, so changing several settings one after another can
    // produce several intermediate Settings emissions.
    private suspend fun <T> set(key: Preferences.Key<T>, value: T) {
        context.rallaViaDataStore.edit { it[key] = value }
    }

    // These names are the stored identifiers; renaming one orphans its saved value, and that
    // setting reverts to its default.
    private companion object {
        val QUICK_SETUP_DONE = booleanPreferencesKey("quick_setup_done")
        val LIVE_MODE = booleanPreferencesKey("live_mode")
        val PERFORMANCE_LOCK = booleanPreferencesKey("performance_lock")
        val CLICK_SUBDIVISION = stringPreferencesKey("click_subdivision")
        val CLICK_ROUTE = stringPreferencesKey("click_route")
        val CLICK_BUS = intPreferencesKey("click_bus")
        val COUNT_IN_BARS = intPreferencesKey("count_in_bars")
        val VOLUME_LIMIT = floatPreferencesKey("volume_limit")
        val NATIVE_GUIDE_LANGUAGE = stringPreferencesKey("native_guide_language")
        val NATIVE_GUIDE_EXPERIMENTAL = booleanPreferencesKey("native_guide_experimental")
        val METADATA_ONLINE = booleanPreferencesKey("metadata_online_lookup")
        val METADATA_LOCAL = booleanPreferencesKey("metadata_local_analysis")
        val METADATA_ARTWORK = booleanPreferencesKey("metadata_artwork")
        val METADATA_SERVICE_BASE_URL = stringPreferencesKey("metadata_service_base_url")
    }
}

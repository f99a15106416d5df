/*
 * Caches per-song timecode settings in a StateFlow that observers can collect, reading each song's
 * JSON file the first time that song is requested. Every public method synchronizes on the store,
 * so the cache map and the loaded-song set change together. Safety arming exists only in memory:
 * it is cleared when settings are loaded and when they are saved, and publishLiveArm is the only
 * way to set it.
 */
package dev.rallavia.timecode

import dev.rallavia.debug.RallaViaDebugLog
import dev.rallavia.model.OutputBus
import dev.rallavia.model.StereoRoute
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class TimecodeStore(private val filesDir: File) {
    private val _settingsBySong = MutableStateFlow<Map<String, TimecodeSettings>>(emptyMap())
    val settingsBySong: StateFlow<Map<String, TimecodeSettings>> = _settingsBySong.asStateFlow()
    /**
     * Records which songs have already been read, so that later calls return the cached entry
     * instead of reading the file again.
     */
    private val loadedSongs = mutableSetOf<String>()

    @Synchronized fun ensureLoaded(songId: String): TimecodeSettings {
        if (songId in loadedSongs) return _settingsBySong.value[songId] ?: TimecodeSettings()
        // A song always starts disarmed after loading, whatever the file holds.
        val loaded = read(songId).copy(safetyArmed = false).normalized()
        loadedSongs += songId
        _settingsBySong.value = _settingsBySong.value + (songId to loaded)
        return loaded
    }

    @Synchronized fun settingsForSong(songId: String): TimecodeSettings = ensureLoaded(songId)

    @Synchronized fun save(songId: String, settings: TimecodeSettings) {
        // The arming state is never persisted.
        val durable = settings.normalized().copy(safetyArmed = false)
        val file = settingsFile(songId); file.parentFile?.mkdirs()
        val root = JSONObject().put("version", 1).put("songId", songId)
            .put("enabled", durable.enabled).put("frameRate", durable.frameRate.name)
            .put("offsetMs", durable.offsetMs).put("outputBus", durable.outputBus.nativeCode)
            .put("outputRoute", durable.outputRoute.name).put("level", durable.level.toDouble())
        // The JSON is written to a sibling .tmp file first and then moved over the target. If the
        // rename fails, it is copied over the target and the temp file is removed.
        val temp = File(file.parentFile, "${file.name}.tmp")
        temp.writeText(root.toString(2))
        if (file.exists()) file.delete()
        if (!temp.renameTo(file)) { temp.copyTo(file, overwrite = true); temp.delete() }
        // The cache takes the disarmed durable copy, so saving a song that was armed also disarms
        // it live.
        _settingsBySong.value = _settingsBySong.value + (songId to durable)
        RallaViaDebugLog.action("TIMECODE", "SAVE song=$songId enabled=${durable.enabled} fps=${durable.frameRate} bus=${durable.outputBus} route=${durable.outputRoute}")
    }

    /**
     * Changes only the in-memory entry and writes nothing to disk. ensureLoaded runs first so the
     * file's values are kept.
     */
    @Synchronized fun publishLiveArm(songId: String, armed: Boolean): TimecodeSettings {
        val updated = ensureLoaded(songId).copy(safetyArmed = armed).normalized()
        _settingsBySong.value = _settingsBySong.value + (songId to updated)
        RallaViaDebugLog.action("TIMECODE", "ARM song=$songId armed=$armed")
        return updated
    }

    @Synchronized fun disarmAll() {
        // Only songs already present in the map are affected.
        _settingsBySong.value = _settingsBySong.value.mapValues { it.value.copy(safetyArmed = false) }
    }

    private fun settingsFile(songId: String) = File(filesDir, "library/$songId/timecode-v1.json")

    /**
     * A missing file yields defaults without logging. Any exception, such as malformed JSON or a
     * read error, is logged and also yields defaults. Unknown enum names fall back to FPS_30 and
     * RIGHT.
     */
    private fun read(songId: String): TimecodeSettings = runCatching {
        val file = settingsFile(songId); if (!file.isFile) return TimecodeSettings()
        val root = JSONObject(file.readText())
        TimecodeSettings(root.optBoolean("enabled", false), false,
            runCatching { LtcFrameRate.valueOf(root.optString("frameRate")) }.getOrDefault(LtcFrameRate.FPS_30),
            root.optLong("offsetMs", 0L),
            OutputBus.fromStorage(root.optInt("outputBus", 0)),
            runCatching { StereoRoute.valueOf(root.optString("outputRoute")) }.getOrDefault(StereoRoute.RIGHT),
            root.optDouble("level", 0.45).toFloat()).normalized()
    }.getOrElse { RallaViaDebugLog.warning("TIMECODE", "READ_FAILED song=$songId error=${it.javaClass.simpleName}"); TimecodeSettings() }
}

/*
 * Keeps MIDI timeline cues per song, reading each song's JSON file lazily the first time that song
 * is asked for and caching the result in a StateFlow map that observers can collect. Every change
 * first goes through ensureLoaded, so the file is read before it is overwritten. The change then
 * writes the whole list back to disk and publishes a new map. All public methods are synchronized
 * on the store, so loadedSongs and each read-modify-write step do not interleave across threads.
 */
package dev.rallavia.midi

import dev.rallavia.debug.RallaViaDebugLog
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class MidiTimelineCueStore(private val filesDir: File) {
    private val _cuesBySong = MutableStateFlow<Map<String, List<MidiTimelineCue>>>(emptyMap())
    val cuesBySong: StateFlow<Map<String, List<MidiTimelineCue>>> = _cuesBySong.asStateFlow()
    /**
     * Songs already read from disk; later calls return the cached list, even an empty one, without
     * touching the file again.
     */
    private val loadedSongs = mutableSetOf<String>()

    @Synchronized
    fun ensureLoaded(songId: String): List<MidiTimelineCue> {
        if (songId in loadedSongs) return _cuesBySong.value[songId].orEmpty()
        val loaded = read(songId)
        loadedSongs += songId
        // Assigning a new map, rather than mutating one, is what gives StateFlow a new value to
        // emit.
        _cuesBySong.value = _cuesBySong.value + (songId to loaded)
        return loaded
    }

    @Synchronized
    fun cuesForSong(songId: String): List<MidiTimelineCue> = ensureLoaded(songId)

    @Synchronized
    fun upsert(cue: MidiTimelineCue) {
        // Normalized first so the lookup, file path and stored copy all use the same values.
        val normalized = cue.normalized()
        val current = ensureLoaded(normalized.songId)
        // Dropping the old cue with this id before appending makes this a replace rather than a
        // duplicate; e.g. in one section a PROGRAM_CHANGE (ordinal 0) sorts before a
        // CONTROL_CHANGE regardless of channel.
        val updated = (current.filterNot { it.id == normalized.id } + normalized).sortedWith(
            compareBy<MidiTimelineCue> { it.sectionId }
                .thenBy { it.type.ordinal }
                .thenBy { it.channel }
                .thenBy { it.data1 },
        )
        // Disk is written before the flow is updated, so if write throws, observers keep the
        // previous list.
        write(normalized.songId, updated)
        _cuesBySong.value = _cuesBySong.value + (normalized.songId to updated)
        RallaViaDebugLog.action(
            "MIDI",
            "TIMELINE_CUE_SAVE song=${normalized.songId} section=${normalized.sectionId} cue=${normalized.label()}",
        )
    }

    @Synchronized
    fun remove(songId: String, cueId: String) {
        val current = ensureLoaded(songId)
        val updated = current.filterNot { it.id == cueId }
        // Same size means no cue had that id, so nothing is written or logged.
        if (updated.size == current.size) return
        write(songId, updated)
        _cuesBySong.value = _cuesBySong.value + (songId to updated)
        RallaViaDebugLog.action("MIDI", "TIMELINE_CUE_REMOVE song=$songId cue=$cueId")
    }

    @Synchronized
    fun removeMissingSections(songId: String, validSectionIds: Set<String>) {
        val current = ensureLoaded(songId)
        // E.g. validSectionIds {"intro"} with cues in "intro" and "bridge" keeps only the intro
        // cue and logs removed=1.
        val updated = current.filter { it.sectionId in validSectionIds }
        if (updated.size == current.size) return
        write(songId, updated)
        _cuesBySong.value = _cuesBySong.value + (songId to updated)
        RallaViaDebugLog.state("MIDI", "TIMELINE_CUE_RECONCILE song=$songId removed=${current.size - updated.size}")
    }

    private fun cueFile(songId: String): File = File(filesDir, "library/$songId/midi-cues-v1.json")

    // Entries with an unknown type or a blank section are skipped; any read error yields an empty list.
    private fun read(songId: String): List<MidiTimelineCue> = runCatching {
        val file = cueFile(songId)
        // A missing file is a normal empty song, not an error, so nothing is logged.
        if (!file.isFile) return@runCatching emptyList<MidiTimelineCue>()
        val array = JSONObject(file.readText()).optJSONArray("cues") ?: return@runCatching emptyList<MidiTimelineCue>()
        buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // A blank id gets a random one, which changes on every fresh read until the list
                // is written again.
                val id = item.optString("id").ifBlank { UUID.randomUUID().toString() }
                val sectionId = item.optString("sectionId").trim()
                val type = runCatching { MidiTimelineCueType.valueOf(item.optString("type")) }.getOrNull() ?: continue
                if (sectionId.isBlank()) continue
                add(
                    MidiTimelineCue(
                        id = id,
                        songId = songId,
                        sectionId = sectionId,
                        type = type,
                        channel = item.optInt("channel", 1),
                        data1 = item.optInt("data1", 0),
                        data2 = item.optInt("data2", 0),
                        enabled = item.optBoolean("enabled", true),
                    ).normalized(),
                )
            }
        }
    }.onFailure {
        // Only the exception class name is logged.
        RallaViaDebugLog.warning("MIDI", "TIMELINE_CUE_READ_FAILED song=$songId error=${it.javaClass.simpleName}")
    }.getOrDefault(emptyList())

    // Writes to a temporary file first, then moves it over the target.
    private fun write(songId: String, cues: List<MidiTimelineCue>) {
        val file = cueFile(songId)
        file.parentFile?.mkdirs()
        val array = JSONArray()
        cues.forEach { cue ->
            array.put(
                JSONObject()
                    .put("id", cue.id)
                    .put("sectionId", cue.sectionId)
                    .put("type", cue.type.name)
                    .put("channel", cue.channel)
                    .put("data1", cue.data1)
                    .put("data2", cue.data2)
                    .put("enabled", cue.enabled),
            )
        }
        val temp = File(file.parentFile, "${file.name}.tmp")
        // version and songId are stored, but read only looks at cues.
        temp.writeText(JSONObject().put("version", 1).put("songId", songId).put("cues", array).toString(2))
        // The target is removed first because File.renameTo can fail when the destination exists;
        // if the rename still fails, the temp file is copied over and then deleted.
        if (file.exists()) file.delete()
        if (!temp.renameTo(file)) {
            temp.copyTo(file, overwrite = true)
            temp.delete()
        }
    }
}

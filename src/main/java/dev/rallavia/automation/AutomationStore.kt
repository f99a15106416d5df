/*
 * Loads each song's automation program from a JSON file on first access, caches it in a state flow
 * keyed by song ID, and writes the whole program back after each change. Every public method is
 * synchronized and goes through ensureLoaded first, so a song's file is read at most once per
 * store instance, and later edits work on the cached copy. Each edit builds a new program with
 * copy, then persist normalizes it, writes a temporary file, moves that file into place and
 * publishes the result to the flow. Unreadable files fall back to an empty program, and bad
 * entries are skipped rather than thrown.
 */
package dev.rallavia.automation

import dev.rallavia.debug.RallaViaDebugLog
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Thread-safe, per-song persistence for automation programs. The full program
 * is rewritten through a temporary file after every committed edit.
 */
class AutomationStore(private val filesDir: File) {
    /**
     * The map is replaced whole on each change, so collectors of programs see a new snapshot each
     * time; it is only written while the object lock is held.
     */
    private val _programs = MutableStateFlow<Map<String, AutomationProgram>>(emptyMap())
    val programs: StateFlow<Map<String, AutomationProgram>> = _programs.asStateFlow()
    /**
     * Songs already read from disk. A song listed here but absent from the map yields a fresh
     * empty program.
     */
    private val loadedSongs = mutableSetOf<String>()

    @Synchronized
    fun ensureLoaded(songId: String): AutomationProgram {
        if (songId in loadedSongs) return _programs.value[songId] ?: AutomationProgram()
        // On first access the read result is cached even when the file is missing or unreadable,
        // so a failed read is not retried by this instance.
        return read(songId).normalized(songId).also { program ->
            loadedSongs += songId
            _programs.value = _programs.value + (songId to program)
        }
    }

    @Synchronized
    fun programForSong(songId: String): AutomationProgram = ensureLoaded(songId)

    @Synchronized
    fun upsert(event: AutomationEvent) {
        val normalized = event.normalized()
        // An event that fails either usable check is dropped silently, with no write and no log.
        if (!normalized.hasUsableAnchor()) return
        if (!normalized.hasUsableTarget()) return
        val current = ensureLoaded(normalized.songId)
        // Any event with the same ID is replaced by the new one, then the list is re-sorted with
        // the comparator the planner also uses, so the stored order matches dispatch order.
        val next = current.copy(
            events = (current.events
                .filterNot { it.id == normalized.id } + normalized)
                .sortedWith(AutomationEvent.deterministicComparator),
        ).normalized(normalized.songId)
        persist(normalized.songId, next)
        RallaViaDebugLog.action(
            "AUTOMATION",
            "SAVE song=${normalized.songId} anchor=${normalized.anchorType} " +
                "target=${normalized.targetType} id=${normalized.id}",
        )
    }

    @Synchronized
    fun remove(songId: String, eventId: String) {
        val current = ensureLoaded(songId)
        val next = current.copy(events = current.events.filterNot { it.id == eventId })
        // No event had that ID, so the file is left untouched and nothing is logged.
        if (next.events.size == current.events.size) return
        persist(songId, next)
        RallaViaDebugLog.action("AUTOMATION", "REMOVE song=$songId id=$eventId")
    }

    @Synchronized
    fun updateManualOverridePolicy(
        songId: String,
        policy: AutomationManualOverridePolicy,
    ) {
        val current = ensureLoaded(songId)
        // This always rewrites the file, even when the policy is unchanged.
        persist(songId, current.copy(manualOverridePolicy = policy))
    }

    @Synchronized
    fun reconcile(
        songId: String,
        validTrackIds: Set<String>,
        validSectionIds: Set<String>,
        validArrangementNodeIds: Set<String>,
    ) {
        val current = ensureLoaded(songId)
        val next = current.copy(
            events = current.events.filter { event ->
                val targetValid = event.targetId == null || event.targetId in validTrackIds
                val anchorValid = when (event.anchorType) {
                    AutomationAnchorType.TIMELINE -> true
                    // Section and node anchors must name an ID that is still valid; a null ID
                    // never matches, so such events are removed.
                    AutomationAnchorType.SECTION_ENTRY ->
                        event.sectionId in validSectionIds
                    AutomationAnchorType.ARRANGEMENT_NODE_ENTRY ->
                        event.arrangementNodeId in validArrangementNodeIds
                }
                targetValid && anchorValid
            },
        ).normalized(songId)
        // Only a drop in the event count triggers a write.
        if (next.events.size == current.events.size) return
        persist(songId, next)
        RallaViaDebugLog.state(
            "AUTOMATION",
            "RECONCILE song=$songId removed=${current.events.size - next.events.size}",
        )
    }

    /**
     * There is one file per song, and songId is used unchanged as a directory name under library.
     */
    private fun programFile(songId: String): File =
        File(filesDir, "library/$songId/automation-v1.json")

    private fun read(songId: String): AutomationProgram {
        // An exception anywhere in parsing yields an empty program after a warning; the
        // missing-file check returns from read directly because runCatching is inline.
        return runCatching {
            val file = programFile(songId)
            if (!file.isFile) return AutomationProgram()
            val root = JSONObject(file.readText())
            val policy = runCatching {
                // A missing or unknown policy name makes valueOf throw, so the policy falls back
                // to UNTIL_NEXT_EVENT.
                AutomationManualOverridePolicy.valueOf(root.optString("manualOverridePolicy"))
            }.getOrDefault(AutomationManualOverridePolicy.UNTIL_NEXT_EVENT)
            val array = root.optJSONArray("events") ?: JSONArray()
            val events = buildList {
                for (index in 0 until array.length()) {
                    // Entries that are not objects, have a blank id, or have an unknown anchor or
                    // target type are skipped one by one instead of failing the whole file.
                    val item = array.optJSONObject(index) ?: continue
                    val id = item.optString("id").trim()
                    if (id.isBlank()) continue
                    val anchor = runCatching {
                        AutomationAnchorType.valueOf(item.optString("anchorType"))
                    }.getOrNull() ?: continue
                    val target = runCatching {
                        AutomationTargetType.valueOf(item.optString("targetType"))
                    }.getOrNull() ?: continue
                    // optString gives an empty string for absent keys, which takeIf turns into
                    // null; missing numbers default to zero and enabled defaults to true.
                    add(
                        AutomationEvent(
                            id = id,
                            songId = songId,
                            anchorType = anchor,
                            positionMs = item.optLong("positionMs", 0L),
                            sectionId = item.optString("sectionId")
                                .takeIf { it.isNotBlank() },
                            arrangementNodeId = item.optString("arrangementNodeId")
                                .takeIf { it.isNotBlank() },
                            targetType = target,
                            targetId = item.optString("targetId")
                                .takeIf { it.isNotBlank() },
                            floatValue = item.optDouble("floatValue", 0.0).toFloat(),
                            intValue = item.optInt("intValue", 0),
                            boolValue = item.optBoolean("boolValue", false),
                            enabled = item.optBoolean("enabled", true),
                        ).normalized(),
                    )
                }
            }
            AutomationProgram(events, policy).normalized(songId)
        }.getOrElse { throwable ->
            RallaViaDebugLog.warning(
                "AUTOMATION",
                "READ_FAILED song=$songId error=${throwable.javaClass.simpleName}",
            )
            AutomationProgram()
        }
    }

    private fun persist(songId: String, program: AutomationProgram) {
        // The program is normalized again, so the file and the flow both hold the normalized form
        // whatever the caller passed.
        val normalized = program.normalized(songId)
        val file = programFile(songId)
        file.parentFile?.mkdirs()
        val root = JSONObject()
            .put("version", 1)
            .put("songId", songId)
            .put("manualOverridePolicy", normalized.manualOverridePolicy.name)
            .put(
                "events",
                JSONArray().apply {
                    // put with a null value leaves that key out, and read turns the absent key
                    // back into null.
                    normalized.events.forEach { event ->
                        put(
                            JSONObject()
                                .put("id", event.id)
                                .put("anchorType", event.anchorType.name)
                                .put("positionMs", event.positionMs)
                                .put("sectionId", event.sectionId)
                                .put("arrangementNodeId", event.arrangementNodeId)
                                .put("targetType", event.targetType.name)
                                .put("targetId", event.targetId)
                                .put("floatValue", event.floatValue)
                                .put("intValue", event.intValue)
                                .put("boolValue", event.boolValue)
                                .put("enabled", event.enabled),
                        )
                    }
                },
            )
        // The JSON is written to a sibling .tmp file first and then moved over the target. If the
        // rename fails, the contents are copied over and the temp file is deleted.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(root.toString(2))
        if (file.exists()) file.delete()
        if (!tmp.renameTo(file)) {
            tmp.copyTo(file, overwrite = true)
            tmp.delete()
        }
        // The program is published only after the write. A write exception propagates to the
        // caller and leaves the cached program unchanged.
        _programs.value = _programs.value + (songId to normalized)
    }
}

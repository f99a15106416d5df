/*
 * Keeps the list of ShowProject records in memory as a StateFlow and mirrors every change to one
 * versioned JSON file. The constructor loads the file once. Each mutating method then builds a new
 * list and passes it to persist, which writes the file before publishing the list, so the flow
 * only carries states that were written. The public methods are synchronized on the instance so
 * that their read-modify-write steps don't interleave. A missing file, or one that is unreadable
 * or mismatched, loads as an empty list instead of throwing.
 */
package dev.rallavia.show

import dev.rallavia.debug.RallaViaDebugLog
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists local show organization data separately from the song/setlist catalogues.
 *
 * Shows are curation metadata only.
 */
class ShowStore(private val filesDir: File) {
    /**
     * The path is relative to filesDir, and the shows subdirectory is created on the first
     * persist.
     */
    private val file = File(filesDir, "shows/shows-v1.json")
    /**
     * This must stay below file, because property initializers run in declaration order and read()
     * uses file; the disk read happens on whichever thread constructs the store.
     */
    private val _shows = MutableStateFlow(read())
    val shows: StateFlow<List<ShowProject>> = _shows.asStateFlow()

    @Synchronized
    fun snapshot(): List<ShowProject> = _shows.value

    @Synchronized
    fun create(name: String): ShowProject {
        // Only the name is passed, so every other field, timestamps included, comes from
        // ShowProject's constructor defaults.
        val project = ShowProject(name = name).normalized()
        val next = (_shows.value + project).sortedByDescending { it.updatedAtEpochMs }
        persist(next)
        RallaViaDebugLog.action("SHOWS", "CREATE id=${project.id} name=${project.name}")
        return project
    }

    @Synchronized
    fun upsert(project: ShowProject): ShowProject {
        val now = System.currentTimeMillis()
        val previous = _shows.value.firstOrNull { it.id == project.id }
        // An existing show with this id keeps its original createdAt and the caller's value is
        // ignored; a new id keeps the caller's createdAt. updatedAt is always replaced with now.
        val stored = project.copy(
            createdAtEpochMs = previous?.createdAtEpochMs ?: project.createdAtEpochMs,
            updatedAtEpochMs = now,
        ).normalized()
        // Dropping any entry with the same id and then appending handles both insert and update,
        // and the fresh updatedAt normally sorts the saved show first.
        val next = (_shows.value.filterNot { it.id == stored.id } + stored)
            .sortedByDescending { it.updatedAtEpochMs }
        persist(next)
        RallaViaDebugLog.action("SHOWS", "SAVE id=${stored.id} name=${stored.name}")
        return stored
    }

    @Synchronized
    fun remove(showId: String) {
        val next = _shows.value.filterNot { it.id == showId }
        // An unknown id leaves the size unchanged, so nothing is written or logged.
        if (next.size == _shows.value.size) return
        persist(next)
        RallaViaDebugLog.action("SHOWS", "REMOVE id=$showId")
    }

    /** Removes references to setlists, songs and pad families that are no longer valid while preserving the rest of a show. */
    @Synchronized
    fun reconcile(validSetlistIds: Set<String>, validSongIds: Set<String>, validPadFamilyIds: Set<String>) {
        var changed = false
        // filter keeps the original order and drops ids missing from the valid sets, so an empty
        // set clears that list in every show. Timestamps are left alone, so the sort order is
        // kept.
        val next = _shows.value.map { show ->
            val pruned = show.copy(
                setlistIds = show.setlistIds.filter(validSetlistIds::contains),
                standaloneSongIds = show.standaloneSongIds.filter(validSongIds::contains),
                padFamilyIds = show.padFamilyIds.filter(validPadFamilyIds::contains),
            ).normalized()
            // Relies on data class equality; the file is rewritten only if at least one show
            // actually changed.
            if (pruned != show) changed = true
            pruned
        }
        if (changed) {
            persist(next)
            RallaViaDebugLog.state("SHOWS", "RECONCILE shows=${next.size}")
        }
    }

    private fun read(): List<ShowProject> {
        // Any exception inside, including a failed require, becomes the warning plus an empty
        // list. A missing file returns early through the inline lambda and logs nothing.
        return runCatching {
            if (!file.isFile) return emptyList()
            val root = JSONObject(file.readText())
            // Format and version must match exactly. Other versions are not migrated: they load as
            // empty, and the next persist overwrites the file.
            require(root.optString("format") == FORMAT) { "Unsupported show catalog format." }
            require(root.optInt("version", -1) == VERSION) { "Unsupported show catalog version." }
            val array = root.optJSONArray("shows") ?: JSONArray()
            // More than 256 entries rejects the whole file here, whereas persist truncates to 256.
            require(array.length() <= MAX_SHOWS) { "Show catalog is too large." }
            // Entries that are not objects, or whose trimmed id is blank, are skipped. A repeated
            // id keeps its first entry, and missing timestamps read as 0, which sorts last.
            buildList {
                for (index in 0 until array.length()) {
                    val show = array.optJSONObject(index) ?: continue
                    val id = show.optString("id").trim()
                    if (id.isBlank()) continue
                    add(
                        ShowProject(
                            id = id,
                            name = show.optString("name"),
                            eventDateEpochMs = show.optNullableLong("eventDateEpochMs"),
                            venue = show.optString("venue"),
                            notes = show.optString("notes"),
                            setlistIds = show.optStringList("setlistIds"),
                            standaloneSongIds = show.optStringList("standaloneSongIds"),
                            padFamilyIds = show.optStringList("padFamilyIds"),
                            createdAtEpochMs = show.optLong("createdAtEpochMs", 0L),
                            updatedAtEpochMs = show.optLong("updatedAtEpochMs", 0L),
                        ).normalized(),
                    )
                }
            }
                .distinctBy { it.id }
                .sortedByDescending { it.updatedAtEpochMs }
        }.getOrElse { throwable ->
            RallaViaDebugLog.warning(
                "SHOWS",
                "READ_FAILED ${throwable.javaClass.simpleName}: ${throwable.message}",
            )
            emptyList()
        }
    }

    private fun persist(shows: List<ShowProject>) {
        // Dedupes by id, keeping the first occurrence, and keeps the first 256. The callers pass
        // lists sorted newest-updated first, so a 257-show list loses its least recently updated
        // show.
        val normalized = shows.map { it.normalized() }.distinctBy { it.id }.take(MAX_SHOWS)
        file.parentFile?.mkdirs()
        val root = JSONObject()
            .put("format", FORMAT)
            .put("version", VERSION)
            .put("shows", JSONArray().apply {
                normalized.forEach { show ->
                    put(
                        JSONObject()
                            .put("id", show.id)
                            .put("name", show.name)
                            .putNullable("eventDateEpochMs", show.eventDateEpochMs)
                            .put("venue", show.venue)
                            .put("notes", show.notes)
                            .put("setlistIds", JSONArray(show.setlistIds))
                            .put("standaloneSongIds", JSONArray(show.standaloneSongIds))
                            .put("padFamilyIds", JSONArray(show.padFamilyIds))
                            .put("createdAtEpochMs", show.createdAtEpochMs)
                            .put("updatedAtEpochMs", show.updatedAtEpochMs),
                    )
                }
            })
        // The text goes to a .tmp sibling first. The old file is deleted before the rename because
        // File.renameTo may not replace an existing file, and if the rename fails the temp file is
        // copied over and then removed.
        val temporary = File(file.parentFile, "${file.name}.tmp")
        temporary.writeText(root.toString(2))
        if (file.exists()) file.delete()
        if (!temporary.renameTo(file)) {
            temporary.copyTo(file, overwrite = true)
            temporary.delete()
        }
        // The list is published only after the write, so if writing throws, observers keep the
        // previous list.
        _shows.value = normalized.sortedByDescending { it.updatedAtEpochMs }
    }

    /**
     * Trims each element and drops blanks; a field that is absent or not an array yields an empty
     * list.
     */
    private fun JSONObject.optStringList(name: String): List<String> {
        val array = optJSONArray(name) ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                array.optString(index).trim().takeIf(String::isNotBlank)?.let(::add)
            }
        }
    }

    /**
     * An absent key and a JSON null both give null; a present value that is not numeric gives
     * optLong's 0.
     */
    private fun JSONObject.optNullableLong(name: String): Long? =
        if (!has(name) || isNull(name)) null else optLong(name)

    /**
     * A null is written as JSON null so the key stays present and reads back as null through
     * optNullableLong.
     */
    private fun JSONObject.putNullable(name: String, value: Any?): JSONObject =
        put(name, value ?: JSONObject.NULL)

    /**
     * FORMAT and VERSION gate every read, and MAX_SHOWS rejects oversized files on read and
     * truncates on write.
     */
    private companion object {
        const val FORMAT = "rallavia-shows"
        const val VERSION = 1
        const val MAX_SHOWS = 256
    }
}

/*
 * Packs one song's private-storage folder into a zip archive and installs such archives back into
 * the library under new IDs. Export walks the song folder and streams each file into the archive
 * while hashing it. It then appends a JSON manifest holding the song, track and section metadata
 * plus each file's size and SHA-256. Import runs the same steps in reverse: it extracts and hashes
 * into a cache folder, checks the hashes against the manifest, decodes and clamps the entities,
 * stages and remaps the files, moves them into the library and saves the rows through the
 * repository. Both operations hold one Mutex and report through a shared StateFlow, which begin,
 * publish and fail update in that order.
 */
package dev.rallavia.stagepack

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import dev.rallavia.data.LibraryRepository
import dev.rallavia.debug.RallaViaDebugLog
import dev.rallavia.model.SectionEntity
import dev.rallavia.model.SongEntity
import dev.rallavia.model.TrackEntity
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Context supplies filesDir, cacheDir and the ContentResolver used to open the chosen Uris;
 * the repository is the source and sink for song, track and section rows.
 */
class StagePackManager(
    private val context: Context,
    private val repository: LibraryRepository
) {
    /**
     * A UI snapshot: running stays true from begin until success or fail; exported and imported
     * are set only by a successful export or import; error is set only by fail.
     */
    data class State(
        val running: Boolean = false,
        val progress: StagePackProgress = StagePackProgress(),
        val exported: StagePackExportResult? = null,
        val imported: StagePackImportResult? = null,
        val error: String? = null
    )

    /**
     * Held for the whole of exportSong and importPack, so a second call suspends until the first
     * ends and their progress updates never interleave.
     */
    private val operationMutex = Mutex()
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Any exception becomes a failed Result and is also written to state by fail; nothing is
     * rethrown to the caller.
     */
    suspend fun exportSong(songId: String, destination: Uri): Result<StagePackExportResult> =
        operationMutex.withLock {
        runCatching {
            begin(StagePackStage.PREPARING, "Preparando proyecto")
            val bundle = repository.getSongBundle(songId)
                ?: throw IllegalStateException("Song is no longer available.")
            // Canonical form matters because relativeInside compares canonical paths, so a
            // symlinked or relative filesDir still gives matching prefixes.
            val songRoot = File(context.filesDir, "library/${bundle.song.id}").canonicalFile
            require(songRoot.isDirectory) { "Song files are missing from RallaVia private storage." }
            // Only files whose path inside songRoot starts with "files/", or is exactly
            // manifest.json, survive relativeInside; anything else in the folder is silently left
            // out of the archive.
            val portableFiles = collectPortableFiles(songRoot)
            require(portableFiles.isNotEmpty()) { "The song has no portable files." }
            require(portableFiles.size <= MAX_FILES) { "The project contains too many files." }
            val songTracks = bundle.tracks.sortedBy { it.sortOrder }
            // Each track must resolve to a file under songRoot/files/, otherwise relativeInside
            // returns null and the export stops; buildManifest depends on that relative path.
            songTracks.forEach { track ->
                val trackFile = File(track.filePath)
                require(trackFile.isFile) { "Missing track '${track.name}'." }
                require(relativeInside(songRoot, trackFile) != null) {
                    "Track '${track.name}' is outside RallaVia private storage."
                }
            }
            // The floor of 1 keeps the progress division defined when every file is empty.
            // Example: 1000 total bytes with 500 read gives 4 + round(0.5 × 88) = 48 %.
            val totalBytes = portableFiles.sumOf { it.file.length().coerceAtLeast(0L) }.coerceAtLeast(1L)
            var readBytes = 0L
            val records = mutableListOf<FileRecord>()

            // Mode "wt" truncates, so overwriting a longer existing file leaves no stale bytes
            // after the new archive.
            val output = context.contentResolver.openOutputStream(destination, "wt")
                ?: throw IllegalStateException("RallaVia could not open the selected StagePack destination.")
            ZipOutputStream(BufferedOutputStream(output, BUFFER_BYTES)).use { zip ->
                zip.setLevel(Deflater.BEST_SPEED)
                portableFiles.forEach { source ->
                    val entry = "files/${source.relative}"
                    zip.putNextEntry(ZipEntry(entry).apply {
                        time = source.file.lastModified()
                    })
                    // A fresh digest per file is fed exactly the bytes written to the entry, so
                    // import can recompute it from the extracted copy.
                    val digest = MessageDigest.getInstance("SHA-256")
                    var size = 0L
                    source.file.inputStream().buffered(BUFFER_BYTES).use { input ->
                        val buffer = ByteArray(BUFFER_BYTES)
                        while (true) {
                            val count = input.read(buffer)
                            // read returns -1 at end of stream; zero is also treated as the end.
                            if (count <= 0) break
                            zip.write(buffer, 0, count)
                            digest.update(buffer, 0, count)
                            size += count
                            readBytes += count
                            // Writing covers the 4..92 % range of the overall progress.
                            val pct = 4 + ((readBytes.toDouble() / totalBytes) * 88.0).roundToInt()
                            // Called once per buffer chunk of up to 512 KiB, with the file name as
                            // detail.
                            publish(pct, StagePackStage.WRITING, source.file.name)
                        }
                    }
                    zip.closeEntry()
                    // The record keeps the prefixed entry name, which is the same key
                    // extractAndHash produces on import.
                    records += FileRecord(entry, size, digest.digest().toHex())
                }

                // The manifest is written after every payload entry, because it needs their
                // records; it does not list itself, matching extractAndHash, which leaves
                // manifest.json out of its records.
                val manifest = buildManifest(bundle.song, songTracks, bundle.sections, songRoot, records)
                zip.putNextEntry(ZipEntry(MANIFEST_ENTRY))
                zip.write(
                    manifest
                        .toString(2)
                        .toByteArray(Charsets.UTF_8)
                )
                zip.closeEntry()
                // finish writes the zip central directory before use closes the provider stream.
                zip.finish()
            }
            // The provider's display name is preferred, since the user may have renamed the
            // destination; suggestedFileName is only the fallback.
            val result = StagePackExportResult(
                songId = bundle.song.id,
                title = bundle.song.title,
                fileName = queryDisplayName(destination) ?: suggestedFileName(bundle.song),
                files = records.size,
                sourceBytes = totalBytes
            )
            // Replaces the whole state; 100 is set here directly because publish caps progress at
            // 99.
            _state.value = State(
                false,
                StagePackProgress(100, StagePackStage.COMPLETE, result.fileName),
                exported = result
            )
            RallaViaDebugLog.io("STAGEPACK", "EXPORT song=${bundle.song.id} files=${records.size}")
            result
        }.onFailure(::fail)
    }

    /**
     * Extraction goes to a private cache folder, the payload is staged in a dot-folder inside the
     * library, and only after the rename does the database save run. Each stage has its own
     * cleanup on failure.
     */
    suspend fun importPack(source: Uri): Result<StagePackImportResult> = operationMutex.withLock {
        runCatching {
            val sourceName = queryDisplayName(source)
            begin(StagePackStage.READING, sourceName ?: "StagePack")
            // nanoTime makes the folder name per call; the delete clears any leftover with the
            // same name.
            val extractRoot = File(context.cacheDir, "stagepack-${System.nanoTime()}")
            extractRoot.deleteRecursively()
            extractRoot.mkdirs()
            // This outer catch removes the extraction folder on any failure; on success it is
            // removed at the end instead.
            val importResult = try {
                val records = extractAndHash(source, extractRoot)
                val manifestFile = File(extractRoot, MANIFEST_ENTRY)
                require(manifestFile.isFile) { "This file is not a complete RallaVia StagePack." }
                // The manifest is read from the extracted copy, so it has already passed the
                // entry-name and expanded-size checks.
                val manifest = JSONObject(manifestFile.readText())
                require(manifest.optString("format") == FORMAT_NAME) { "Unsupported StagePack format." }
                require(manifest.optInt("version", -1) == FORMAT_VERSION) { "Unsupported StagePack version." }
                // Continues from the extraction phase, which is capped at 62 %.
                publish(68, StagePackStage.VALIDATING, "Verificando integridad")
                // Hashes are checked before decoding, so every path the manifest names already
                // refers to verified content.
                validateFiles(manifest, records)
                val decoded = decodeManifest(manifest)
                // Every song, track and section gets a new UUID, so importing the same pack twice,
                // or back into its own library, never collides with existing rows.
                val targetSongId = UUID.randomUUID().toString()
                val trackIdMap = decoded.tracks.associate { it.id to UUID.randomUUID().toString() }
                val sectionIdMap = decoded.sections.associate { it.id to UUID.randomUUID().toString() }
                // This combined old-to-new ID map is what rewritePortableJson applies to the JSON
                // sidecar files.
                val idMap = mutableMapOf<String, String>().apply {
                    put(decoded.song.id, targetSongId)
                    putAll(trackIdMap)
                    putAll(sectionIdMap)
                }
                val libraryRoot = File(context.filesDir, "library").apply { mkdirs() }
                // Staging inside the library root keeps pending and target in the same parent,
                // which is what lets renameTo succeed.
                val pending = File(libraryRoot, ".stagepack-$targetSongId-${System.nanoTime()}")
                val target = File(libraryRoot, targetSongId)
                // This check runs before the inner try, so a failure here only removes the
                // extraction folder.
                require(!target.exists()) { "Could not allocate a new RallaVia project ID." }
                pending.deleteRecursively()
                pending.mkdirs()

                // From here on a failure removes both the staging folder and the published project folder.
                try {
                    publish(74, StagePackStage.INSTALLING, decoded.song.title)
                    val payloadRoot = File(extractRoot, "files")
                    require(payloadRoot.isDirectory) { "StagePack payload is missing." }
                    payloadRoot.copyRecursively(pending, overwrite = true)
                    require(pending.isDirectory) { "Could not install StagePack files." }
                    // IDs inside JSON sidecars are remapped in the staging copy, before anything
                    // becomes visible under the target ID.
                    rewritePortableJson(pending, idMap)
                    decoded.artworkRelative?.let {
                        require(safeChild(pending, it).isFile) { "StagePack artwork is missing." }
                    }
                    // Stored paths point at target rather than pending, because pending is renamed
                    // or copied to target before the rows are saved.
                    val finalArtworkPath = decoded.artworkRelative?.let { safeChild(target, it).absolutePath }
                    // Play history is reset and the import time is stamped; other song fields come
                    // from the decoded manifest.
                    val importedSong = decoded.song.copy(
                        id = targetSongId,
                        artworkPath = finalArtworkPath,
                        importedAtEpochMs = System.currentTimeMillis(),
                        lastPlayedAtEpochMs = null,
                        playCount = 0
                    )
                    // Each track's file is looked up by its original ID and must exist in staging;
                    // filePath is then made absolute under the final folder.
                    val importedTracks = decoded.tracks.map { track ->
                        val relative = decoded.trackFiles[track.id]
                            ?: error("StagePack track path is missing for '${track.name}'.")
                        val sourceFile = safeChild(pending, relative)
                        require(sourceFile.isFile) { "StagePack is missing track '${track.name}'." }
                        track.copy(
                            id = trackIdMap.getValue(track.id),
                            songId = targetSongId,
                            filePath = safeChild(target, relative).absolutePath
                        )
                    }
                    val importedSections = decoded.sections.map { section ->
                        section.copy(id = sectionIdMap.getValue(section.id), songId = targetSongId)
                    }

                    // renameTo can fail, for example across filesystems; the fallback copies the
                    // folder and then deletes the staging folder.
                    if (!pending.renameTo(target)) {
                        pending.copyRecursively(target, overwrite = true)
                        pending.deleteRecursively()
                    }
                    require(target.isDirectory) { "Could not publish StagePack files." }
                    // A failed repository save removes the published folder before rethrowing, so
                    // no files stay behind without rows.
                    try {
                        publish(94, StagePackStage.SAVING_LIBRARY, importedSong.title)
                        repository.saveImportedSong(importedSong, importedTracks, importedSections)
                    } catch (error: Throwable) {
                        target.deleteRecursively()
                        throw error
                    }

                    val result = StagePackImportResult(
                        sourceSongId = decoded.song.id,
                        importedSongId = targetSongId,
                        title = importedSong.title,
                        tracks = importedTracks.size,
                        sections = importedSections.size,
                        files = records.size
                    )
                    _state.value = State(
                        false,
                        StagePackProgress(100, StagePackStage.COMPLETE, result.title),
                        imported = result
                    )
                    RallaViaDebugLog.io(
                        "STAGEPACK",
                        "IMPORT source=${decoded.song.id} target=$targetSongId tracks=${importedTracks.size} files=${records.size}"
                    )
                    result
                } catch (error: Throwable) {
                    pending.deleteRecursively()
                    target.deleteRecursively()
                    throw error
                }
            } catch (error: Throwable) {
                extractRoot.deleteRecursively()
                throw error
            }
            extractRoot.deleteRecursively()
            importResult
        }.onFailure(::fail)
    }

    /**
     * Returns to the idle State without taking the mutex; if an operation is running, its next
     * publish sets running back to true.
     */
    fun dismissResult() {
        _state.value = State()
    }

    /**
     * Builds the name from the non-blank parts. Example: title "Live: Intro" with a blank artist
     * gives "Live- Intro.stagepack". With both blank it gives "RallaVia Project.stagepack".
     * Forbidden and control characters become '-', whitespace runs collapse, and the base is cut
     * to 96 chars.
     */
    fun suggestedFileName(song: SongEntity): String {
        val base = listOf(song.title, song.artist)
            .filter { it.isNotBlank() }
            .joinToString(" - ")
            .ifBlank { "RallaVia Project" }
            .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "-")
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(96)
        return "$base.stagepack"
    }

    /**
     * Entities still carry the pack's source IDs, and each track's filePath is still relative;
     * trackFiles maps source track ID to its "files/…" path.
     */
    private data class DecodedPack(
        val song: SongEntity,
        val artworkRelative: String?,
        val tracks: List<TrackEntity>,
        val trackFiles: Map<String, String>,
        val sections: List<SectionEntity>
    )

    /**
     * entry is the archive entry name, for example "files/files/a.wav"; sha256 is 64 lowercase hex
     * chars from toHex.
     */
    private data class FileRecord(val entry: String, val size: Long, val sha256: String)

    internal data class PortableFile(val relative: String, val file: File)

    /**
     * Walks every file under the song folder, keeps those that relativeInside accepts, and skips
     * any path containing a ".staging" segment. It sorts by relative path, so archive order does
     * not depend on filesystem walk order.
     */
    private fun collectPortableFiles(songRoot: File): List<PortableFile> = songRoot.walkTopDown()
        .filter { it.isFile }
        .mapNotNull { file ->
            val relative = relativeInside(songRoot, file) ?: return@mapNotNull null
            // Files inside a ".staging" folder are not part of the portable project.
            if (relative.split('/').any { it == ".staging" }) return@mapNotNull null
            PortableFile(relative, file)
        }
        .sortedBy { it.relative }
        .toList()

    private fun buildManifest(
        song: SongEntity,
        tracks: List<TrackEntity>,
        sections: List<SectionEntity>,
        songRoot: File,
        files: List<FileRecord>
    ): JSONObject {
        // Artwork outside songRoot/files/ becomes null here, so it is simply not carried in the
        // pack rather than failing the export.
        val artworkRelative = song.artworkPath?.let { relativeInside(songRoot, File(it)) }
        return JSONObject()
            .put("format", FORMAT_NAME)
            .put("version", FORMAT_VERSION)
            .put("createdAtEpochMs", System.currentTimeMillis())
            .put("sourceSongId", song.id)
            .put("song", songToJson(song, artworkRelative))
            .put("tracks", JSONArray().also { array ->
                tracks.forEach { track ->
                    val relative = relativeInside(songRoot, File(track.filePath))
                        ?: error("Track '${track.name}' is outside the song folder.")
                    array.put(trackToJson(track, relative))
                }
            })
            .put("sections", JSONArray().also { array ->
                sections.forEach { array.put(sectionToJson(it)) }
            })
            .put("files", JSONArray().also { array ->
                files.forEach { record ->
                    array.put(JSONObject()
                        .put("path", record.entry)
                        .put("size", record.size)
                        .put("sha256", record.sha256))
                }
            })
    }

    /**
     * Only the relative artwork path is stored; the absolute device path in artworkPath is not
     * written.
     */
    private fun songToJson(song: SongEntity, artworkRelative: String?): JSONObject = JSONObject()
        .put("id", song.id)
        .put("title", song.title)
        .put("artist", song.artist)
        .putNullable("bpm", song.bpm)
        .putNullable("musicalKey", song.musicalKey)
        .put("timeSignature", song.timeSignature)
        .put("durationMs", song.durationMs)
        .put("gridOffsetMs", song.gridOffsetMs)
        .putNullable("artworkRelative", artworkRelative)
        .putNullable("category", song.category)
        .put("notes", song.notes)
        .put("favorite", song.favorite)

    /**
     * songId is written so decodeManifest can check that every track belongs to the pack's song.
     */
    private fun trackToJson(track: TrackEntity, relative: String): JSONObject = JSONObject()
        .put("id", track.id)
        .put("songId", track.songId)
        .put("name", track.name)
        .put("fileRelative", relative)
        .put("type", track.type)
        .put("channels", track.channels)
        .put("sampleRate", track.sampleRate)
        .put("bitDepth", track.bitDepth)
        .put("durationMs", track.durationMs)
        .put("sortOrder", track.sortOrder)
        .put("volume", track.volume)
        .put("muted", track.muted)
        .put("solo", track.solo)
        .put("pan", track.pan)
        .put("outputRoute", track.outputRoute)
        .put("outputBus", track.outputBus)

    private fun sectionToJson(section: SectionEntity): JSONObject = JSONObject()
        .put("id", section.id)
        .put("songId", section.songId)
        .put("name", section.name)
        .put("startMs", section.startMs)
        .put("endMs", section.endMs)
        .put("sortOrder", section.sortOrder)
        .put("colorArgb", section.colorArgb)
        .put("cueCountEnabled", section.cueCountEnabled)

    /**
     * Rejects structural problems (bad IDs, a song mismatch, a bad track count, duplicates) and
     * clamps numeric fields into ranges. Example: channels 12 becomes 8, volume 2.0 becomes 1.5,
     * and a missing sampleRate becomes 48000.
     */
    private fun decodeManifest(root: JSONObject): DecodedPack {
        val songJson = root.getJSONObject("song")
        val sourceSongId = safeId(songJson.getString("id"))
        // The top-level sourceSongId and song.id must agree, so the manifest names a single song
        // identity.
        require(root.optString("sourceSongId") == sourceSongId) { "StagePack song identity is inconsistent." }
        val song = SongEntity(
            id = sourceSongId,
            title = songJson.optString("title").trim().ifBlank { "Imported RallaVia Song" },
            artist = songJson.optString("artist"),
            bpm = songJson.optNullableDouble("bpm"),
            musicalKey = songJson.optNullableString("musicalKey"),
            timeSignature = songJson.optString("timeSignature", "4/4"),
            durationMs = songJson.optLong("durationMs", 0L).coerceAtLeast(0L),
            gridOffsetMs = songJson.optLong("gridOffsetMs", 0L).coerceAtLeast(0L),
            artworkPath = null,
            category = songJson.optNullableString("category"),
            notes = songJson.optString("notes"),
            favorite = songJson.optBoolean("favorite", false)
        )
        val artworkRelative = songJson.optNullableString("artworkRelative")
            ?.let(::normalizeRelative)
        val tracksJson = root.optJSONArray("tracks") ?: JSONArray()
        // A pack needs at least one track; a missing array counts as zero and is rejected.
        require(tracksJson.length() in 1..MAX_TRACKS) { "StagePack contains an invalid number of tracks." }
        val trackFiles = LinkedHashMap<String, String>()
        val tracks = mutableListOf<TrackEntity>()
        for (index in 0 until tracksJson.length()) {
            val item = tracksJson.getJSONObject(index)
            val id = safeId(item.getString("id"))
            require(item.optString("songId") == sourceSongId) { "Track references another song." }
            val relative = normalizeRelative(item.getString("fileRelative"))
            // put returns the previous value, so a non-null result means the same track ID
            // appeared twice.
            require(trackFiles.put(id, relative) == null) { "StagePack contains duplicate track IDs." }
            tracks += TrackEntity(
                id = id,
                songId = sourceSongId,
                name = item.optString("name").trim().ifBlank { "Track ${index + 1}" },
                filePath = relative,
                type = item.optString("type", "OTHER"),
                channels = item.optInt("channels", 2).coerceIn(1, 8),
                sampleRate = item.optInt("sampleRate", 48_000).coerceIn(8_000, 384_000),
                bitDepth = item.optInt("bitDepth", 16).coerceIn(8, 64),
                durationMs = item.optLong("durationMs", 0L).coerceAtLeast(0L),
                sortOrder = item.optInt("sortOrder", index),
                volume = item.optDouble("volume", 1.0).toFloat().coerceIn(0f, 1.5f),
                muted = item.optBoolean("muted", false),
                solo = item.optBoolean("solo", false),
                pan = item.optDouble("pan", 0.0).toFloat().coerceIn(-1f, 1f),
                outputRoute = item.optString("outputRoute", "BOTH"),
                outputBus = item.optInt("outputBus", 0).coerceIn(0, 3)
            )
        }
        val sectionsJson = root.optJSONArray("sections") ?: JSONArray()
        // Sections may be absent or empty, unlike tracks, but are capped at MAX_SECTIONS.
        require(sectionsJson.length() <= MAX_SECTIONS) { "StagePack contains too many sections." }
        val sectionIds = LinkedHashSet<String>()
        val sections = mutableListOf<SectionEntity>()
        for (index in 0 until sectionsJson.length()) {
            val item = sectionsJson.getJSONObject(index)
            val id = safeId(item.getString("id"))
            require(sectionIds.add(id)) { "StagePack contains duplicate section IDs." }
            require(item.optString("songId") == sourceSongId) { "Section references another song." }
            val start = item.optLong("startMs", 0L).coerceAtLeast(0L)
            sections += SectionEntity(
                id = id,
                songId = sourceSongId,
                name = item.optString("name").trim().ifBlank { "Section ${index + 1}" },
                startMs = start,
                endMs = item.optLong("endMs", start).coerceAtLeast(start),
                sortOrder = item.optInt("sortOrder", index),
                colorArgb = item.optLong("colorArgb", 0xFF5B8CFFL),
                cueCountEnabled = item.optBoolean("cueCountEnabled", false)
            )
        }
        return DecodedPack(song, artworkRelative, tracks, trackFiles, sections)
    }

    /**
     * Streams the archive into extractRoot and hashes each file as it is written. It returns
     * records keyed by the normalized entry name, excluding the manifest.
     */
    private fun extractAndHash(source: Uri, extractRoot: File): Map<String, FileRecord> {
        val input = context.contentResolver.openInputStream(source)
            ?: throw IllegalStateException("The selected StagePack could not be opened.")
        val records = LinkedHashMap<String, FileRecord>()
        val entries = LinkedHashSet<String>()
        var entryCount = 0
        var expandedBytes = 0L
        ZipInputStream(BufferedInputStream(input, BUFFER_BYTES)).use { zip ->
            while (true) {
                val zipEntry = zip.nextEntry ?: break
                entryCount++
                // Room for the manifest and a few directory entries on top of the payload files.
                require(entryCount <= MAX_FILES + 4) { "StagePack contains too many entries." }
                val name = normalizeEntry(zipEntry.name)
                // Rejecting repeated names stops a later entry from overwriting a file that was
                // already extracted and hashed.
                require(entries.add(name)) { "StagePack contains duplicate archive entries." }
                // The canonical result must lie inside extractRoot, or safeChild throws before
                // anything is written.
                val destination = safeChild(extractRoot, name)
                if (zipEntry.isDirectory) {
                    destination.mkdirs()
                    zip.closeEntry()
                    continue
                }
                destination.parentFile?.mkdirs()
                val digest = MessageDigest.getInstance("SHA-256")
                var size = 0L
                destination.outputStream().buffered(BUFFER_BYTES).use { output ->
                    val buffer = ByteArray(BUFFER_BYTES)
                    while (true) {
                        val count = zip.read(buffer)
                        if (count <= 0) break
                        size += count
                        expandedBytes += count
                        // The limit counts bytes actually decompressed across all entries, checked
                        // per chunk, rather than sizes declared in entry headers.
                        require(expandedBytes <= MAX_EXPANDED_BYTES) {
                            "StagePack expands beyond the safety limit."
                        }
                        output.write(buffer, 0, count)
                        digest.update(buffer, 0, count)
                    }
                }
                zip.closeEntry()
                // Leaving the manifest out lets validateFiles require the manifest's file list to
                // equal the extracted payload set exactly.
                if (name != MANIFEST_ENTRY) {
                    records[name] = FileRecord(name, size, digest.digest().toHex())
                }
                // The denominator is min(4096, entryCount + 20). Example: entry 10 gives 8 +
                // round(10/30 × 48) = 24; the result is then capped at 62.
                val progress = 8 + ((entryCount.toDouble() / MAX_FILES.coerceAtMost(entryCount + 20)) * 48.0)
                    .roundToInt()
                publish(progress.coerceAtMost(62), StagePackStage.READING, name.substringAfterLast('/'))
            }
        }
        // A stream from which ZipInputStream reads no entries ends up here.
        require(entryCount > 0) { "The selected StagePack is empty." }
        return records
    }

    /**
     * Requires the manifest's file list and the extracted files to have the same set of paths,
     * then the same size and hash per path. Directory entries are in neither set.
     */
    private fun validateFiles(manifest: JSONObject, actual: Map<String, FileRecord>) {
        val array = manifest.optJSONArray("files")
            ?: throw IllegalStateException("StagePack file manifest is missing.")
        require(array.length() <= MAX_FILES) { "StagePack contains too many files." }
        val expected = LinkedHashMap<String, FileRecord>()
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            val path = normalizeEntry(item.getString("path"))
            require(path.startsWith("files/")) { "StagePack contains an invalid payload path." }
            val record = FileRecord(
                path,
                item.getLong("size"),
                item.getString("sha256").lowercase(Locale.ROOT)
            )
            require(record.size >= 0L && Regex("[0-9a-f]{64}").matches(record.sha256)) {
                "Invalid StagePack checksum record."
            }
            require(expected.put(path, record) == null) { "StagePack contains duplicate file records." }
        }
        require(expected.keys == actual.keys) { "StagePack payload does not match its manifest." }
        expected.forEach { (path, record) ->
            val proof = actual.getValue(path)
            require(proof.size == record.size && proof.sha256 == record.sha256) {
                "StagePack integrity check failed for $path."
            }
        }
    }

    /**
     * Passes every .json file under root, any case of extension, through
     * StagePackJsonRemapper.rewrite with the ID map. A file is rewritten only when the text
     * changed; any error aborts with the file name attached.
     */
    private fun rewritePortableJson(root: File, idMap: Map<String, String>) {
        root.walkTopDown().filter { it.isFile && it.extension.equals("json", ignoreCase = true) }
            .forEach { file ->
                runCatching {
                    val original = file.readText()
                    val remapped = StagePackJsonRemapper.rewrite(original, idMap)
                    if (remapped != original) file.writeText(remapped)
                }.getOrElse { error ->
                    throw IllegalArgumentException("Could not remap portable sidecar '${file.name}'.", error)
                }
            }
    }

    /**
     * Returns the "/"-separated path of child under root, or null on any exception. Example with
     * root /a: /a/files/x.wav gives "files/x.wav"; /b/y gives "../b/y", which normalizeEntry
     * rejects; /a/cover.jpg fails the files/ prefix check.
     */
    private fun relativeInside(root: File, child: File): String? {
        return runCatching {
            val rootPath = root.canonicalFile
            val childPath = child.canonicalFile
            childPath.relativeTo(rootPath).invariantSeparatorsPath.let(::normalizeRelative)
        }.getOrNull()
    }

    /**
     * The separator suffix in the check stops a sibling such as /lib/abc2 from passing as inside
     * /lib/abc; the root itself is also allowed.
     */
    private fun safeChild(root: File, relative: String): File {
        val normalized = normalizeEntry(relative)
        val rootPath = root.canonicalFile
        val candidate = File(rootPath, normalized).canonicalFile
        require(candidate.path == rootPath.path || candidate.path.startsWith(rootPath.path + File.separator)) {
            "Unsafe path in StagePack."
        }
        return candidate
    }

    private fun normalizeEntry(value: String): String {
        // Backslashes are folded to '/' and leading slashes stripped, so absolute or Windows-style
        // names become relative.
        val normalized = value.replace('\\', '/').trimStart('/')
        require(normalized.isNotBlank() && normalized.length <= 1_024) { "Invalid StagePack entry path." }
        // Empty, "." and ".." segments are rejected outright, so "a//b" and "files/../x" both
        // fail.
        require(normalized.split('/').all { it.isNotBlank() && it != "." && it != ".." }) {
            "Unsafe StagePack entry path."
        }
        return normalized
    }

    private fun normalizeRelative(value: String): String {
        val normalized = normalizeEntry(value)
        // Only payload paths and the manifest name pass; callers use this for paths stored inside
        // the manifest.
        require(normalized.startsWith("files/") || normalized == MANIFEST_ENTRY) {
            "Invalid portable relative path."
        }
        return normalized
    }

    private fun safeId(value: String): String {
        val id = value.trim()
        // IDs are 1–128 characters from letters, digits, '.', '_' and '-', so they contain no path
        // separators.
        require(Regex("[A-Za-z0-9._-]{1,128}").matches(id)) { "Invalid identifier in StagePack." }
        return id
    }

    /**
     * Uses the provider's DISPLAY_NAME from the first row when the query returns one. Otherwise it
     * falls back to the Uri's last path segment, or null.
     */
    private fun queryDisplayName(uri: Uri): String? {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) return cursor.getString(0) }
        return uri.lastPathSegment?.substringAfterLast('/')
    }

    /**
     * Replaces the whole state, clearing any earlier result or error, and starts progress at 1 %.
     */
    private fun begin(stage: StagePackStage, detail: String? = null) {
        _state.value = State(true, StagePackProgress(1, stage, detail))
    }

    /**
     * Keeps exported and imported from the current value but clears error; the 0..99 clamp leaves
     * 100 to the success branches.
     */
    private fun publish(percent: Int, stage: StagePackStage, detail: String? = null) {
        _state.value = _state.value.copy(
            running = true,
            progress = StagePackProgress(percent.coerceIn(0, 99), stage, detail),
            error = null
        )
    }

    /**
     * The last progress is kept so the UI can show where the operation stopped; a null message
     * gets a generic text.
     */
    private fun fail(error: Throwable) {
        RallaViaDebugLog.error("STAGEPACK", "FAILED ${error::class.java.simpleName}: ${error.message}")
        _state.value = State(
            false,
            _state.value.progress,
            error = error.message ?: "StagePack operation failed."
        )
    }

    /**
     * Each byte becomes two lowercase hex digits, so a SHA-256 digest gives the 64 chars that
     * validateFiles expects.
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    private fun JSONObject.putNullable(name: String, value: Any?): JSONObject =
        put(name, value ?: JSONObject.NULL)

    /**
     * A present but blank string is treated as absent.
     */
    private fun JSONObject.optNullableString(name: String): String? =
        if (!has(name) || isNull(name)) null else optString(name).trim().ifBlank { null }

    /**
     * getDouble throws on a non-numeric value, which fails the import through runCatching.
     */
    private fun JSONObject.optNullableDouble(name: String): Double? =
        if (!has(name) || isNull(name)) null else getDouble(name)

    private companion object {
        const val FORMAT_NAME = "rallavia-stagepack"
        const val FORMAT_VERSION = 1
        const val MANIFEST_ENTRY = "manifest.json"
        // 512 KiB, used for both the stream buffers and the copy loops.
        const val BUFFER_BYTES = 512 * 1024
        const val MAX_FILES = 4_096
        const val MAX_TRACKS = 256
        const val MAX_SECTIONS = 1_024
        // 48 GiB, the total decompressed size allowed across all entries of one archive.
        const val MAX_EXPANDED_BYTES = 48L * 1024L * 1024L * 1024L
    }
}

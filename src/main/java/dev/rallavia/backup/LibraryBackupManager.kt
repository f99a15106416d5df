/*
 * Backs up the library into a ZIP and restores it from one. createBackup reads the repository
 * snapshot, hashes every file under each snapshot song's folder, writes the manifest, the rows and
 * the files into an archive in the cache, then copies that archive into a folder the user picked
 * through the Storage Access Framework. restoreBackup does the reverse in two phases:
 * extractAndValidate unpacks the whole archive into a staging folder and checks it against the
 * manifest, and only then are song folders swapped in and the rows handed to the repository. Any
 * failure while swapping or writing rows moves the old folders back. Both directions convert
 * stored file paths so that they are relative to filesDir.
 */
package dev.rallavia.backup

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import dev.rallavia.data.LibraryRepository
import dev.rallavia.data.LibrarySnapshot
import dev.rallavia.debug.RallaViaDebugLog
import dev.rallavia.model.SectionEntity
import dev.rallavia.model.SetlistEntity
import dev.rallavia.model.SetlistSongEntity
import dev.rallavia.model.SongEntity
import dev.rallavia.model.TrackEntity
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The whole library (database rows and every song folder) as one ZIP: `manifest.json` with a SHA-256 per
 * file, `library.json` with the rows, and the files under `files/`, by their path inside filesDir.
 */
class LibraryBackupManager(
    private val context: Context,
    private val repository: LibraryRepository,
) {
    /**
     * entry is the ZIP entry name, "files/" plus the path relative to filesDir. file is the file
     * on disk that fills that entry.
     */
    data class SourceFile(val entry: String, val file: File)

    private data class Record(val entry: String, val size: Long, val sha256: String)

    /**
     * Canonical, so the startsWith checks and parent comparisons below match resolved paths and
     * not symlinked or dotted ones.
     */
    private val filesDir get() = context.filesDir.canonicalFile

    /**
     * Progress runs from 0 to 5, then 40 while hashing, 80 while writing, then 100. The division
     * by sources.size happens only inside the per-file lambdas, so a library with no files never
     * divides by zero.
     */
    suspend fun createBackup(destinationTree: Uri, onProgress: (BackupProgress) -> Unit): BackupResult =
        withContext(Dispatchers.IO) {
            onProgress(BackupProgress(0, BackupStage.PREPARING))
            val snapshot = repository.snapshot()
            // Only the library/<songId> folders of songs in the snapshot are collected. The sorted
            // list fixes one order for both the manifest and the ZIP entries.
            val sources = snapshot.songs.flatMap { song ->
                File(filesDir, "library/${song.id}").walkTopDown().filter { it.isFile }
                    .map { SourceFile("files/" + it.relativeTo(filesDir).invariantSeparatorsPath, it) }.toList()
            }.sortedWith(SourceFileEntryComparator())
            // For example, with 10 files the file at index 5 reports 5 + 5*35/10 = 22 percent.
            val records = sources.mapIndexed { index, source ->
                onProgress(BackupProgress(5 + index * 35 / sources.size, BackupStage.HASHING, source.file.name))
                // A first pass with no output only measures size and SHA-256. Each file is read
                // again when it is written, so a file that changes between the two reads makes the
                // archive fail validation on restore.
                source.file.inputStream().use { copyHashing(source.entry, it, null) }
            }
            val fileName = "RallaVia-backup-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())}.zip"
            val archive = File(context.cacheDir, fileName)
            try {
                // The archive is built in the cache first. The finally block deletes it whether or
                // not the copy out succeeds.
                ZipOutputStream(archive.outputStream().buffered()).use { zip ->
                    zip.putNextEntry(ZipEntry(MANIFEST))
                    // The manifest goes in first. It holds format and version, which restore
                    // requires to match exactly, plus one size and hash record per file.
                    zip.write(JSONObject().put("format", FORMAT).put("version", VERSION)
                        .put("createdAtEpochMs", System.currentTimeMillis())
                        .put("files", JSONArray(records.map {
                            JSONObject().put("path", it.entry).put("size", it.size).put("sha256", it.sha256)
                        })).toString(2).toByteArray())
                    zip.putNextEntry(ZipEntry(LIBRARY))
                    zip.write(snapshotToJson(snapshot).toString(2).toByteArray())
                    // Files are written in the same order as they were hashed. Each one reports
                    // progress from 40 up to 80.
                    sources.forEachIndexed { index, source ->
                        onProgress(BackupProgress(40 + index * 40 / sources.size, BackupStage.WRITING, source.file.name))
                        zip.putNextEntry(ZipEntry(source.entry))
                        source.file.inputStream().use { it.copyTo(zip) }
                    }
                }
                onProgress(BackupProgress(80, BackupStage.COPYING_ARCHIVE, fileName))
                val resolver = context.contentResolver
                // Turns the picked tree URI into the document URI of its root folder, which
                // createDocument needs as the parent.
                val parent = DocumentsContract.buildDocumentUriUsingTree(
                    destinationTree, DocumentsContract.getTreeDocumentId(destinationTree)
                )
                // A null document or stream throws, and the temporary archive is still deleted by
                // the finally block.
                val document = DocumentsContract.createDocument(resolver, parent, "application/zip", fileName)
                    ?: throw IllegalStateException("No se pudo crear la copia de seguridad en la carpeta elegida.")
                (resolver.openOutputStream(document, "wt")
                    ?: throw IllegalStateException("No se pudo escribir la copia de seguridad en la carpeta elegida."))
                    .use { out -> archive.inputStream().use { it.copyTo(out) } }
                // The provider may store the document under a different name than the one
                // requested, so the name it reports is shown. fileName is used if the query
                // returns nothing.
                val shownName = resolver.query(document, arrayOf(OpenableColumns.DISPLAY_NAME), null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: fileName
                // bytes is the archive's length, read here before the finally block deletes the
                // file.
                val result = BackupResult(shownName, snapshot.songs.size, snapshot.setlists.size, archive.length())
                onProgress(BackupProgress(100, BackupStage.COMPLETE, shownName))
                RallaViaDebugLog.io("BACKUP", "CREATE songs=${result.songs} files=${records.size} bytes=${result.bytes}")
                result
            } finally {
                archive.delete()
            }
        }

    /**
     * Progress: 0 to 35 while validating, 40 to 80 while restoring files, 80 while restoring rows,
     * then 100.
     */
    suspend fun restoreBackup(backupUri: Uri, onProgress: (BackupProgress) -> Unit): RestoreResult =
        withContext(Dispatchers.IO) {
            onProgress(BackupProgress(0, BackupStage.VALIDATING))
            // The nanoTime suffix gives each attempt its own staging folder. The outer finally
            // removes it in every case.
            val staging = File(context.cacheDir, "backup-restore-${System.nanoTime()}").apply { mkdirs() }
            try {
                // Everything is read and checked before the library is touched, so a damaged archive
                // changes nothing.
                val (records, snapshot) = try {
                    // Every extraction or validation failure, whatever its kind, surfaces as one
                    // message, with the original exception kept as the cause.
                    extractAndValidate(backupUri, staging, onProgress)
                } catch (error: Exception) {
                    RallaViaDebugLog.error("BACKUP", "RESTORE rejected: ${error.message}")
                    throw IllegalStateException("La copia de seguridad está dañada o no es de RallaVia.", error)
                }
                // Only folders of songs named in the snapshot are replaced. Other songs' folders
                // are left untouched.
                val songDirs = snapshot.songs.map { File(filesDir, "library/${it.id}") }
                val previous = songDirs.map { File(it.parentFile, ".restore-${it.name}") }
                try {
                    songDirs.forEachIndexed { index, dir ->
                        onProgress(BackupProgress(40 + index * 40 / songDirs.size, BackupStage.RESTORING_FILES, dir.name))
                        // Clears any leftover from an earlier attempt so that the rename below has
                        // a free target.
                        previous[index].deleteRecursively()
                        // The current folder is moved aside, not deleted, so the catch block can
                        // put it back. A failed rename throws into that rollback.
                        if (dir.exists() && !dir.renameTo(previous[index])) error("No se pudo sustituir ${dir.name}.")
                        val restored = File(staging, "files/library/${dir.name}")
                        // Renaming is tried first, with a recursive copy when the rename fails. A
                        // song with no files in the archive has no staged folder and ends up
                        // without one.
                        if (restored.isDirectory && !restored.renameTo(dir)) restored.copyRecursively(dir, overwrite = true)
                    }
                    onProgress(BackupProgress(80, BackupStage.RESTORING_LIBRARY))
                    // Rows are written only after all folders are in place. The repository does
                    // this in one transaction.
                    repository.restoreSnapshot(snapshot)
                } catch (error: Throwable) {
                    // Put the song folders back as they were before this restore.
                    songDirs.forEachIndexed { index, dir ->
                        if (previous[index].exists()) {
                            // Rollback touches only songs whose old folder was saved aside. It
                            // discards whatever was put in place and renames the saved one back.
                            dir.deleteRecursively()
                            previous[index].renameTo(dir)
                        }
                    }
                    // Rethrown, so the caller sees the original failure once the folders are
                    // restored.
                    throw error
                }
                // Only after full success are the saved old folders dropped.
                previous.forEach { it.deleteRecursively() }
                onProgress(BackupProgress(100, BackupStage.COMPLETE))
                RallaViaDebugLog.io("BACKUP", "RESTORE songs=${snapshot.songs.size} files=${records.size}")
                RestoreResult(snapshot.songs.size, snapshot.setlists.size, records.size)
            } finally {
                staging.deleteRecursively()
            }
        }

    /**
     * Returns the manifest records keyed by entry name, together with the parsed rows. Any
     * exception means the archive is rejected.
     */
    private fun extractAndValidate(
        uri: Uri,
        staging: File,
        onProgress: (BackupProgress) -> Unit,
    ): Pair<Map<String, Record>, LibrarySnapshot> {
        val actual = LinkedHashMap<String, Record>()
        val input = context.contentResolver.openInputStream(uri) ?: error("The backup could not be opened.")
        ZipInputStream(input.buffered()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val name = entry.name
                // Names with "." or ".." segments, or a leading "/", are refused, so each entry
                // resolves inside staging.
                require(name.split('/').none { it == ".." || it == "." } && !name.startsWith("/")) {
                    "Unsafe entry $name"
                }
                // Directory entries are skipped. Parent folders are created for each file instead.
                if (entry.isDirectory) continue
                // A repeated name would overwrite a staged file, so the whole archive is refused.
                require(name !in actual) { "Duplicate entry $name" }
                actual[name] = File(staging, name).apply { parentFile?.mkdirs() }.outputStream()
                    .use { copyHashing(name, zip, it) }
                // Capped at 35. For example, the 50th entry reports min(35, 51) = 35.
                onProgress(BackupProgress(minOf(35, 1 + actual.size), BackupStage.VALIDATING, name.substringAfterLast('/')))
            }
        }
        // A missing manifest makes readText throw, which the caller reports as a damaged backup.
        val manifest = JSONObject(File(staging, MANIFEST).readText())
        require(manifest.optString("format") == FORMAT && manifest.optInt("version") == VERSION) { "Not a backup" }
        val files = manifest.getJSONArray("files")
        val expected = (0 until files.length()).map { files.getJSONObject(it) }
            .associate { it.getString("path") to Record(it.getString("path"), it.getLong("size"), it.getString("sha256")) }
        // Every listed payload path must lie under files/library/.
        require(expected.keys.all { it.startsWith("files/library/") }) { "Payload outside the library" }
        // The extracted set, minus the two JSON entries, must equal the manifest exactly: the same
        // names, sizes and hashes. Any extra, missing or altered file fails the check.
        require(expected == actual - MANIFEST - LIBRARY) { "Files do not match the manifest" }
        val snapshot = snapshotFromJson(JSONObject(File(staging, LIBRARY).readText()))
        val library = File(filesDir, "library")
        // Each song id must resolve to a direct child of library. For example, "../x" resolves to
        // filesDir itself and "a/b" to library/a, so both are refused.
        require(snapshot.songs.all { File(library, it.id).canonicalFile.parentFile == library }) { "Unsafe song id" }
        return expected to snapshot
    }

    /**
     * Reads until read returns -1, feeding every chunk to the digest and, when output is given,
     * writing it too. That lets one pass both hash and extract.
     */
    private fun copyHashing(entry: String, input: InputStream, output: OutputStream?): Record {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        var size = 0L
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            digest.update(buffer, 0, count)
            output?.write(buffer, 0, count)
            size += count
        }
        // Each byte is formatted as two lowercase hex digits, so the hash is 64 characters long.
        return Record(entry, size, digest.digest().joinToString("") { "%02x".format(it) })
    }

    // Paths are kept relative to filesDir, so a backup restores into another install's storage.
    private fun portable(path: String): String {
        // For example, <filesDir>/library/abc/drums.wav becomes "library/abc/drums.wav". A path
        // outside filesDir is kept exactly as given.
        val file = File(path).canonicalFile
        return if (file.startsWith(filesDir)) file.relativeTo(filesDir).invariantSeparatorsPath else path
    }

    /**
     * The inverse of portable: a relative path is joined to this install's filesDir, and an
     * absolute path passes through unchanged.
     */
    private fun local(path: String): String = if (File(path).isAbsolute) path else File(filesDir, path).path

    /**
     * Nullable fields are written as JSONObject.NULL, not omitted, so the reader's isNull checks
     * find them. Float fields are widened to Double for JSON.
     */
    private fun snapshotToJson(s: LibrarySnapshot): JSONObject = JSONObject()
        .put("songs", JSONArray(s.songs.map {
            JSONObject().put("id", it.id).put("title", it.title).put("artist", it.artist).put("bpm", it.bpm ?: JSONObject.NULL)
                .put("musicalKey", it.musicalKey ?: JSONObject.NULL).put("timeSignature", it.timeSignature)
                .put("durationMs", it.durationMs).put("gridOffsetMs", it.gridOffsetMs)
                .put("artworkPath", it.artworkPath?.let(::portable) ?: JSONObject.NULL)
                .put("category", it.category ?: JSONObject.NULL).put("notes", it.notes)
                .put("importedAtEpochMs", it.importedAtEpochMs)
                .put("lastPlayedAtEpochMs", it.lastPlayedAtEpochMs ?: JSONObject.NULL)
                .put("playCount", it.playCount).put("favorite", it.favorite)
        }))
        .put("tracks", JSONArray(s.tracks.map {
            JSONObject().put("id", it.id).put("songId", it.songId).put("name", it.name)
                .put("filePath", portable(it.filePath)).put("type", it.type).put("channels", it.channels)
                .put("sampleRate", it.sampleRate).put("bitDepth", it.bitDepth).put("durationMs", it.durationMs)
                .put("sortOrder", it.sortOrder).put("volume", it.volume.toDouble()).put("muted", it.muted)
                .put("solo", it.solo).put("pan", it.pan.toDouble()).put("outputRoute", it.outputRoute)
                .put("outputBus", it.outputBus)
        }))
        .put("sections", JSONArray(s.sections.map {
            JSONObject().put("id", it.id).put("songId", it.songId).put("name", it.name).put("startMs", it.startMs)
                .put("endMs", it.endMs).put("sortOrder", it.sortOrder).put("colorArgb", it.colorArgb)
                .put("cueCountEnabled", it.cueCountEnabled)
        }))
        .put("setlists", JSONArray(s.setlists.map {
            JSONObject().put("id", it.id).put("name", it.name)
                .put("eventDateEpochMs", it.eventDateEpochMs ?: JSONObject.NULL).put("venue", it.venue ?: JSONObject.NULL)
                .put("notes", it.notes).put("createdAtEpochMs", it.createdAtEpochMs)
        }))
        .put("setlistSongs", JSONArray(s.setlistSongs.map {
            JSONObject().put("setlistId", it.setlistId).put("songId", it.songId).put("sortOrder", it.sortOrder)
                .put("notes", it.notes)
        }))

    private fun snapshotFromJson(root: JSONObject): LibrarySnapshot {
        // Local helpers that map an explicit JSON null to a Kotlin null.
        fun JSONObject.str(name: String): String? = if (isNull(name)) null else getString(name)
        fun JSONObject.long(name: String): Long? = if (isNull(name)) null else getLong(name)
        // Each of the five arrays is required. A missing one throws, and the caller reports the
        // backup as damaged.
        fun <T> list(name: String, read: JSONObject.() -> T): List<T> =
            root.getJSONArray(name).let { array -> (0 until array.length()).map { array.getJSONObject(it).read() } }
        return LibrarySnapshot(
            songs = list("songs") {
                // The arguments are positional, so their order must follow the SongEntity
                // constructor. The same holds for the four entities below.
                SongEntity(
                    getString("id"), getString("title"), getString("artist"),
                    if (isNull("bpm")) null else getDouble("bpm"), str("musicalKey"), getString("timeSignature"),
                    getLong("durationMs"), getLong("gridOffsetMs"), str("artworkPath")?.let(::local), str("category"),
                    getString("notes"), getLong("importedAtEpochMs"), long("lastPlayedAtEpochMs"), getInt("playCount"),
                    getBoolean("favorite")
                )
            },
            tracks = list("tracks") {
                TrackEntity(
                    getString("id"), getString("songId"), getString("name"), local(getString("filePath")),
                    getString("type"), getInt("channels"), getInt("sampleRate"), getInt("bitDepth"),
                    getLong("durationMs"), getInt("sortOrder"), getDouble("volume").toFloat(), getBoolean("muted"),
                    getBoolean("solo"), getDouble("pan").toFloat(), getString("outputRoute"), getInt("outputBus")
                )
            },
            sections = list("sections") {
                SectionEntity(
                    getString("id"), getString("songId"), getString("name"), getLong("startMs"), getLong("endMs"),
                    getInt("sortOrder"), getLong("colorArgb"), getBoolean("cueCountEnabled")
                )
            },
            setlists = list("setlists") {
                SetlistEntity(
                    getString("id"), getString("name"), long("eventDateEpochMs"), str("venue"), getString("notes"),
                    getLong("createdAtEpochMs")
                )
            },
            setlistSongs = list("setlistSongs") {
                SetlistSongEntity(getString("setlistId"), getString("songId"), getInt("sortOrder"), getString("notes"))
            },
        )
    }

    /**
     * A restore accepts only an archive whose manifest carries this exact FORMAT and VERSION.
     */
    private companion object {
        const val FORMAT = "rallavia-library-backup"
        const val VERSION = 1
        const val MANIFEST = "manifest.json"
        const val LIBRARY = "library.json"
    }
}

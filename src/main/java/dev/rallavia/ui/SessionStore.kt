package dev.rallavia.ui

import java.io.File
import org.json.JSONObject

/**
 * The live session in progress (song, position, setlist), kept on disk while a song is loaded so
 * that a start after a crash can offer it back. A clean exit clears it.
 */
class SessionStore(filesDir: File) {
    data class LiveSession(
        val songId: String,
        val songTitle: String,
        val positionMs: Long,
        val setlistId: String?,
        val setlistName: String?,
    )

    private val file = File(filesDir, "session/live-session-v1.json")

    // An unreadable file counts as no session: recovery is an offer, never a reason to fail a start
    @Synchronized
    fun read(): LiveSession? = runCatching {
        val json = JSONObject(file.readText())
        LiveSession(
            json.getString("songId"),
            json.getString("songTitle"),
            json.getLong("positionMs"),
            json.optString("setlistId").ifEmpty { null },
            json.optString("setlistName").ifEmpty { null },
        )
    }.getOrNull()

    // Written beside and renamed, so a crash mid-write never leaves half a file
    @Synchronized
    fun save(session: LiveSession) {
        file.parentFile?.mkdirs()
        val temp = File(file.parentFile, file.name + ".tmp")
        temp.writeText(
            JSONObject()
                .put("songId", session.songId)
                .put("songTitle", session.songTitle)
                .put("positionMs", session.positionMs)
                .put("setlistId", session.setlistId ?: "")
                .put("setlistName", session.setlistName ?: "")
                .toString()
        )
        temp.renameTo(file)
    }

    @Synchronized
    fun clear() {
        file.delete()
    }
}

package dev.rallavia.automation

import dev.rallavia.RallaViaApplication
import dev.rallavia.model.SectionEntity
import dev.rallavia.model.SongEntity
import dev.rallavia.model.TrackEntity
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * Saves and loads, through the app's repository and transport, a 120 BPM song with one stem
 * ("<id>-drums") and back-to-back sections of [sectionMs] each.
 */
fun RallaViaApplication.loadShowSong(songId: String, vararg names: String, sectionMs: Long = 500L): List<SectionEntity> = runBlocking {
    val durationMs = sectionMs * names.size
    val stem = File(cacheDir, "$songId.wav").apply { writeBytes(ByteArray(44)) }
    val sections = names.mapIndexed { i, name -> SectionEntity("$songId-$name", songId, name, i * sectionMs, (i + 1) * sectionMs, i, 0L, false) }
    repository.saveImportedSong(
        SongEntity(songId, songId, "Banda", 120.0, null, "4/4", durationMs, 0L, null, null, ""),
        listOf(TrackEntity("$songId-drums", songId, "Batería", stem.path, channels = 1, sampleRate = 44_100, bitDepth = 16, durationMs = durationMs, sortOrder = 0)),
        sections,
    )
    audio.loadSong(songId)
    sections
}

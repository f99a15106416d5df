package dev.rallavia.data

import dev.rallavia.debug.RallaViaDebugLog
import dev.rallavia.model.SectionEntity

private suspend fun LibraryRepository.replacePlaceholderSections(
    songId: String,
    sections: List<SectionEntity>,
    durationMs: Long
): Boolean {
    if (sections.isEmpty()) return false
    val current = db.sectionDao().getForSong(songId)
    // Only one "Full Song" section spanning exactly 0 to durationMs counts as a placeholder; any
    // other section layout is kept untouched.
    val placeholder = current.size == 1 &&
        current.first().name == "Full Song" &&
        current.first().startMs == 0L &&
        current.first().endMs == durationMs
    if (!placeholder) return false
    RallaViaDebugLog.io("SECTIONS", "REPLACE_PLACEHOLDER song=$songId sections=${sections.size}")
    db.sectionDao().clearForSong(songId)
    db.sectionDao().insertAll(sections)
    updateCachedBundle(songId) { it.copy(sections = sections) }
    return true
}

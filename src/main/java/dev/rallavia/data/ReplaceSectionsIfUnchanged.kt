package dev.rallavia.data

import dev.rallavia.debug.RallaViaDebugLog
import dev.rallavia.model.SectionEntity

private suspend fun LibraryRepository.replaceSectionsIfUnchanged(
    songId: String,
    expectedCurrent: List<SectionEntity>,
    replacements: List<SectionEntity>
): Boolean {
    if (replacements.isEmpty()) return false
    val current = db.sectionDao().getForSong(songId)
    // If the stored sections no longer equal the caller's expected list, nothing is written and
    // false is returned.
    if (current != expectedCurrent) return false
    RallaViaDebugLog.io("SECTIONS", "REPLACE song=$songId sections=${replacements.size}")
    db.sectionDao().clearForSong(songId)
    db.sectionDao().insertAll(replacements)
    updateCachedBundle(songId) { it.copy(sections = replacements) }
    return true
}

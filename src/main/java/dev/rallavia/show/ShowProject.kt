package dev.rallavia.show

import java.util.UUID

/**
 * One show (a gig or service): what to bring, by reference to setlists, songs and pad families.
 */
data class ShowProject(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val eventDateEpochMs: Long? = null,
    val venue: String = "",
    val notes: String = "",
    val setlistIds: List<String> = emptyList(),
    val standaloneSongIds: List<String> = emptyList(),
    val padFamilyIds: List<String> = emptyList(),
    val createdAtEpochMs: Long = System.currentTimeMillis(),
    val updatedAtEpochMs: Long = System.currentTimeMillis(),
) {
    // Idempotent: ShowStore.reconcile writes only when a show differs from its normalized form.
    fun normalized(): ShowProject = copy(
        id = id.trim(),
        name = name.trim(),
        venue = venue.trim(),
        notes = notes.trim(),
        setlistIds = setlistIds.map(String::trim).filter(String::isNotBlank).distinct(),
        standaloneSongIds = standaloneSongIds.map(String::trim).filter(String::isNotBlank).distinct(),
        padFamilyIds = padFamilyIds.map(String::trim).filter(String::isNotBlank).distinct(),
    )
}

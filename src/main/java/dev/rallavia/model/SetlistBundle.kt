package dev.rallavia.model

/**
 * A setlist with its entries in play order; songs[i] is the song of entries[i].
 */
data class SetlistBundle(
    val setlist: SetlistEntity,
    val entries: List<SetlistSongEntity>,
    val songs: List<SongEntity>
)

/*
 * Groups a song with its tracks and sections.
 */
package dev.rallavia.model

data class SongBundle(
    val song: SongEntity,
    val tracks: List<TrackEntity>,
    val sections: List<SectionEntity>
)

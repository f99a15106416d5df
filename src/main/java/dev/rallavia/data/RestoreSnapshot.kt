package dev.rallavia.data

import dev.rallavia.debug.RallaViaDebugLog

private suspend fun LibraryRepository.restoreSnapshot(snapshot: LibrarySnapshot) {
    RallaViaDebugLog.io(
        "LIBRARY",
        "SNAPSHOT restore songs=${snapshot.songs.size} tracks=${snapshot.tracks.size} sections=${snapshot.sections.size} setlists=${snapshot.setlists.size}"
    )
    // Rows for snapshot songs and setlists are cleared first, so rows missing from the snapshot
    // are not left behind.
    snapshot.songs.forEach {
        db.trackDao().clearForSong(it.id)
        db.sectionDao().clearForSong(it.id)
    }
    snapshot.setlists.forEach { db.setlistSongDao().clear(it.id) }
    db.songDao().insertAll(snapshot.songs)
    db.trackDao().insertAll(snapshot.tracks)
    db.sectionDao().insertAll(snapshot.sections)
    db.setlistDao().insertAll(snapshot.setlists)
    db.setlistSongDao().insertAll(snapshot.setlistSongs)
    // Cached bundles may still hold pre-restore data.
    clearBundleCache()
}

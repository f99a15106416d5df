/*
 * Computes setlist positions; a step past either end gives null.
 */
package dev.rallavia.ui

object SetlistLiveNavigation {
    fun previousIndex(currentIndex: Int, size: Int): Int? =
        (currentIndex - 1).takeIf { it in 0 until size }

    fun nextIndex(currentIndex: Int, size: Int): Int? =
        (currentIndex + 1).takeIf { it in 0 until size }

    /**
     * The loaded song's index, else 0, or -1 when the list is empty.
     */
    fun initialIndex(songIds: List<String>, loadedSongId: String?): Int =
        songIds.indexOf(loadedSongId).takeIf { it >= 0 } ?: 0.takeIf { songIds.isNotEmpty() } ?: -1
}

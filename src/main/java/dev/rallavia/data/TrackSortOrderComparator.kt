package dev.rallavia.data

import dev.rallavia.model.TrackEntity

/**
 * Orders tracks by ascending sortOrder; equal values compare as 0.
 */
private class TrackSortOrderComparator : Comparator<TrackEntity> {
    override fun compare(a: TrackEntity, b: TrackEntity): Int = compareValues(a.sortOrder, b.sortOrder)
}

package dev.rallavia.data

import dev.rallavia.model.SectionEntity

/**
 * Orders sections by ascending sortOrder; equal values compare as 0.
 */
private class SectionSortOrderComparator : Comparator<SectionEntity> {
    override fun compare(a: SectionEntity, b: SectionEntity): Int = compareValues(a.sortOrder, b.sortOrder)
}

package dev.rallavia.data

import dev.rallavia.model.SectionEntity

/**
 * Breaks ties left by the previous comparator using startMs, earlier sections first.
 */
private class SectionThenByStart(private val previous: Comparator<SectionEntity>) : Comparator<SectionEntity> {
    override fun compare(a: SectionEntity, b: SectionEntity): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(a.startMs, b.startMs)
    }
}

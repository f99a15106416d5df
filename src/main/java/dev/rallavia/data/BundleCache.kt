package dev.rallavia.data

import dev.rallavia.model.SongBundle

// Access-ordered LRU cache that keeps at most 12 bundles.
private class BundleCache : LinkedHashMap<String, SongBundle>(12, 0.75f, true) {
    /**
     * Evicts the least recently accessed bundle once a put pushes the size past 12.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, SongBundle>?): Boolean =
        size > 12
}

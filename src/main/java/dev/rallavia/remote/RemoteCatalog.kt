/*
 * Holds a song's section and pad summaries as carried in catalog messages. normalized() trims
 * text, caps string lengths, drops entries with blank or duplicate ids and limits each list's
 * size.
 */
package dev.rallavia.remote

data class RemoteCatalog(
    val songId: String? = null,
    val sections: List<RemoteSectionSummary> = emptyList(),
    val pads: List<RemotePadSummary> = emptyList()
) {
    /**
     * Returns a cleaned copy. On duplicate ids the first entry wins, and a blank songId becomes
     * null.
     */
    fun normalized(): RemoteCatalog =
        copy(
            songId = songId?.trim()?.take(128)?.takeIf { it.isNotBlank() },
            sections = sections
                .asSequence()
                .map {
                    // Trimming runs before the blank-id filter, so whitespace-only ids are
                    // dropped. endMs is clamped to at least the clamped start, so a start of -5
                    // and an end of -10 both become 0.
                    it.copy(
                        id = it.id.trim().take(128),
                        name = it.name.trim().ifBlank { "Section" }.take(64),
                        startMs = it.startMs.coerceAtLeast(0L),
                        endMs = it.endMs.coerceAtLeast(it.startMs.coerceAtLeast(0L))
                    )
                }
                .filter { it.id.isNotBlank() }
                .distinctBy { it.id }
                .take(MAX_SECTIONS)
                .toList(),
            pads = pads
                .asSequence()
                .map {
                    // Pads also need a non-blank selectedKey after trimming to 24 chars; prepared
                    // is kept as given.
                    it.copy(
                        id = it.id.trim().take(128),
                        name = it.name.trim().ifBlank { "Pad" }.take(64),
                        selectedKey = it.selectedKey.trim().take(24)
                    )
                }
                .filter { it.id.isNotBlank() && it.selectedKey.isNotBlank() }
                .distinctBy { it.id }
                .take(MAX_PADS)
                .toList()
        )

    /**
     * These caps are shared with the codec's decode loops.
     */
    companion object {
        const val MAX_PADS = 32
        const val MAX_SECTIONS = 48
    }
}

/*
 * Holds a song's automation events and manual override policy, and can normalize them for one
 * song.
 */
package dev.rallavia.automation

data class AutomationProgram(
    val events: List<AutomationEvent> = emptyList(),
    val manualOverridePolicy: AutomationManualOverridePolicy = AutomationManualOverridePolicy.UNTIL_NEXT_EVENT
) {
    fun normalized(songId: String): AutomationProgram {
        // Steps run in this order: rebind songId, clean, drop unusable events, keep the first of
        // each id, then sort.
        val normalizedEvents = events
            .map { it.copy(songId = songId).normalized() }
            .filter { it.hasUsableAnchor() && it.hasUsableTarget() }
            .distinctBy { it.id }
            .sortedWith(AutomationEvent.deterministicComparator)
        return copy(events = normalizedEvents)
    }
}

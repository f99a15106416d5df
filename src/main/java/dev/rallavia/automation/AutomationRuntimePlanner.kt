package dev.rallavia.automation

/**
 * Pure trigger/dispatch policy.
 *
 *  * Timeline events fire when playback has crossed their anchor, i.e. the
 *    anchor lies after the previous position and at or before the current one.
 *  * Section and arrangement-node entry events fire for the matching section
 *    or arrangement-node ID.
 *  * Incoming automation is dispatched in deterministic order. Manual-override
 *    targets are held until their policy allows a new event.
 */
object AutomationRuntimePlanner {
    fun timelineEvents(
        program: AutomationProgram,
        fromExclusiveMs: Long,
        toInclusiveMs: Long,
    ): List<AutomationEvent> {
        // Fires anchors in (from, to]. With from=1000 and to=1500, anchors 1001..1500 fire, while
        // 1000 belonged to the previous window. A backward seek or a stalled position yields
        // nothing.
        if (toInclusiveMs < 0L || toInclusiveMs <= fromExclusiveMs) return emptyList()
        return program.events
            .asSequence()
            .filter { it.enabled && it.anchorType == AutomationAnchorType.TIMELINE }
            .filter { it.positionMs > fromExclusiveMs && it.positionMs <= toInclusiveMs }
            .sortedWith(AutomationEvent.deterministicComparator)
            .toList()
    }

    fun sectionEntryEvents(
        program: AutomationProgram,
        sectionId: String?,
    ): List<AutomationEvent> {
        // With no current section, no entry events fire.
        if (sectionId.isNullOrBlank()) return emptyList()
        return program.events
            .asSequence()
            .filter {
                it.enabled &&
                    it.anchorType == AutomationAnchorType.SECTION_ENTRY &&
                    it.sectionId == sectionId
            }
            .sortedWith(AutomationEvent.deterministicComparator)
            .toList()
    }

    fun arrangementNodeEntryEvents(
        program: AutomationProgram,
        nodeId: String?,
    ): List<AutomationEvent> {
        if (nodeId.isNullOrBlank()) return emptyList()
        return program.events
            .asSequence()
            .filter {
                it.enabled &&
                    it.anchorType == AutomationAnchorType.ARRANGEMENT_NODE_ENTRY &&
                    it.arrangementNodeId == nodeId
            }
            .sortedWith(AutomationEvent.deterministicComparator)
            .toList()
    }

    fun dispatch(
        events: List<AutomationEvent>,
        overrides: Set<AutomationTargetKey>,
        policy: AutomationManualOverridePolicy,
    ): AutomationDispatchPlan {
        // Returns the caller's override set unchanged.
        if (events.isEmpty()) return AutomationDispatchPlan(emptyList(), overrides)
        val nextOverrides = overrides.toMutableSet()
        val accepted = ArrayList<AutomationEvent>(events.size)
        // Sorting here keeps acceptance and override release independent of the caller's event
        // order.
        events.sortedWith(AutomationEvent.deterministicComparator).forEach { event ->
            val key = AutomationTargetKey.from(event)
            if (key !in nextOverrides) {
                accepted += event
                return@forEach
            }
            when (policy) {
                // The first event for an overridden target releases the override. Later events for
                // that target in the same batch then pass as well.
                AutomationManualOverridePolicy.UNTIL_NEXT_EVENT -> {
                    nextOverrides.remove(key)
                    accepted += event
                }
                // The event is dropped and the override stays in the returned set.
                AutomationManualOverridePolicy.UNTIL_SECTION_CHANGE -> Unit
            }
        }
        return AutomationDispatchPlan(accepted, nextOverrides)
    }
}

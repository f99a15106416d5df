/*
 * Holds a list of events plus a set of remaining override target keys.
 */
package dev.rallavia.automation

data class AutomationDispatchPlan(
    val events: List<AutomationEvent>,
    val remainingOverrides: Set<AutomationTargetKey>
)

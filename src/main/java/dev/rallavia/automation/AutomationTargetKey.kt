/*
 * Pairs a target type with an optional ID so dispatch can hold overrides per target.
 */
package dev.rallavia.automation

data class AutomationTargetKey(
    val type: AutomationTargetType,
    val targetId: String?,
) {
    companion object {
        fun from(event: AutomationEvent): AutomationTargetKey =
            AutomationTargetKey(event.targetType, event.targetId)
    }
}

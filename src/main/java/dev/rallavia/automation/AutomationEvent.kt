/*
 * Describes one automation change. It is placed by a timeline position, a section entry or an
 * arrangement node entry, and it aims at a target type with an optional target id, carrying float,
 * int and bool values. normalized trims ids to null when blank, clamps the position and
 * range-limits values by target type. hasUsableAnchor and hasUsableTarget check that the chosen
 * anchor and target have the ids they need. The comparator gives a fixed order for sorting,
 * falling back to id for ties.
 */
package dev.rallavia.automation

import java.util.UUID

data class AutomationEvent(
    val id: String = UUID.randomUUID().toString(),
    val songId: String,
    val anchorType: AutomationAnchorType = AutomationAnchorType.TIMELINE,
    val positionMs: Long = 0L,
    val sectionId: String? = null,
    val arrangementNodeId: String? = null,
    val targetType: AutomationTargetType,
    val targetId: String? = null,
    val floatValue: Float = 0f,
    val intValue: Int = 0,
    val boolValue: Boolean = false,
    val enabled: Boolean = true
) {
    fun normalized(): AutomationEvent {
        // Whitespace-only ids become null, so "  " and null are treated alike afterwards.
        val normalizedTargetId = targetId?.trim()?.takeIf { it.isNotBlank() }
        val clampedPositionMs = positionMs.coerceAtLeast(0L)
        val normalizedSectionId = sectionId?.trim()?.takeIf { it.isNotBlank() }
        val normalizedNodeId = arrangementNodeId?.trim()?.takeIf { it.isNotBlank() }
        val normalizedFloatValue = when (targetType) {
            // Volumes are limited to 0..1.5, so 2.0 becomes 1.5 and -0.2 becomes 0. Pan is limited
            // to -1..1.
            AutomationTargetType.TRACK_VOLUME, AutomationTargetType.MASTER_VOLUME -> floatValue.coerceIn(0f, 1.5f)
            AutomationTargetType.TRACK_PAN -> floatValue.coerceIn(-1f, 1f)
            else -> floatValue
        }
        val normalizedIntValue = if (targetType == AutomationTargetType.TRACK_OUTPUT_BUS) {
            // Output bus index is limited to 0..3, so 7 becomes 3.
            intValue.coerceIn(0, 3)
        } else {
            intValue
        }
        // id, songId, anchorType, boolValue and enabled pass through unchanged.
        return copy(
            positionMs = clampedPositionMs,
            sectionId = normalizedSectionId,
            arrangementNodeId = normalizedNodeId,
            targetId = normalizedTargetId,
            floatValue = normalizedFloatValue,
            intValue = normalizedIntValue
        )
    }

    fun hasUsableAnchor(): Boolean {
        return when (anchorType) {
            AutomationAnchorType.TIMELINE -> true
            AutomationAnchorType.SECTION_ENTRY -> !sectionId.isNullOrBlank()
            AutomationAnchorType.ARRANGEMENT_NODE_ENTRY -> !arrangementNodeId.isNullOrBlank()
        }
    }

    fun hasUsableTarget(): Boolean {
        return when (targetType) {
            AutomationTargetType.TRACK_VOLUME,
            AutomationTargetType.TRACK_PAN,
            AutomationTargetType.TRACK_OUTPUT_BUS,
            AutomationTargetType.TRACK_MUTE -> !targetId.isNullOrBlank()
            else -> true
        }
    }

    companion object {
        val deterministicComparator: Comparator<AutomationEvent> =
            compareBy(
                { it.positionMs },
                { it.anchorType.ordinal },
                { it.targetType.ordinal },
                { it.targetId.orEmpty() },
                { it.id }
            )
    }
}

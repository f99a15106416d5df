package dev.rallavia.arrangement

/**
 * The loaded song's section plan and where playback stands in it: [nodeIndex] is the step in play
 * (null off the plan) and [pass] its 1-based time through.
 */
data class ArrangementRuntimeState(
    val songId: String? = null,
    val plan: List<ArrangementPlanEntry> = emptyList(),
    val nodeIndex: Int? = null,
    val pass: Int = 0,
) {
    /** The ids automation events anchor to, one per step: a step keeps its id while it keeps its place. */
    val nodeIds: List<String>
        get() = plan.indices.map(::nodeId)

    companion object {
        fun nodeId(index: Int): String = "paso-${index + 1}"
    }
}

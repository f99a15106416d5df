/*
 * Progress snapshot holding a percent, a stage and optional detail text.
 */
package dev.rallavia.stagepack

data class StagePackProgress(
    val percent: Int = 0,
    val stage: StagePackStage = StagePackStage.PREPARING,
    val detail: String? = null,
) {
    /**
     * Clamped first, so percent 150 gives 1.0 and -5 gives 0.0.
     */
    val fraction: Float
        get() = percent.coerceIn(0, 100) / 100f
}

/*
 * Holds a progress percentage, a stage and optional detail text; fraction clamps percent to 0..100
 * before scaling, so 150 gives 1.0.
 */
package dev.rallavia.backup

data class BackupProgress(
    val percent: Int,
    val stage: BackupStage,
    val detail: String? = null,
) {
    val fraction: Float get() = percent.coerceIn(0, 100) / 100f
}

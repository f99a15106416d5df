/*
 * Bundles five startup settings into one immutable value, with generated equality and copy.
 */
package dev.rallavia.ui.startup

import dev.rallavia.audio.ClickSubdivision

data class QuickSetupChoices(
    val liveMode: Boolean,
    val performanceLock: Boolean,
    val clickSubdivision: ClickSubdivision,
    val countInBars: Int,
    val guideLanguage: String,
)

/*
 * Lists the top-level screens in a fixed order, pairing each with a string resource for its label
 * and a StageIcon.
 */
package dev.rallavia.ui

import dev.rallavia.R
import dev.rallavia.ui.components.StageIcon

enum class MainScreen(val labelRes: Int, val icon: StageIcon) {
    LIBRARY(R.string.library, StageIcon.LIBRARY),
    SETLISTS(R.string.setlists, StageIcon.SETLISTS),
    /**
     * PLAYER's label uses the live_workspace string and the LIVE icon.
     */
    PLAYER(R.string.live_workspace, StageIcon.LIVE),
    PADS(R.string.pads, StageIcon.PADS),
    MIXER(R.string.mixer, StageIcon.MIXER),
    ADVANCED(R.string.advanced_options, StageIcon.ADVANCED),
    SETTINGS(R.string.settings, StageIcon.SETTINGS)
}

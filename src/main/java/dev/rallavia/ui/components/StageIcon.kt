package dev.rallavia.ui.components

/** The fixed set of icons RallaVia uses. */
enum class StageIcon {
    /**
     * Adding a constant breaks exhaustive when expressions over StageIcon until handled.
     */
    LIBRARY,
    SETLISTS,
    LIVE,
    PADS,
    MIXER,
    ADVANCED,
    SETTINGS,
    PLAY,
    PAUSE,
    STOP,
    PANIC,
    PREVIOUS,
    NEXT,
}

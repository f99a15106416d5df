package dev.rallavia.remote

/**
 * Command kinds, sent on the wire by their constant names.
 */
enum class RemoteCommandType {
    PLAY_PAUSE,
    STOP,
    STOP_ALL,
    CLICK_SET,
    GUIDE_SET,
    SECTION_SELECT,
    PAD_TRIGGER,
    PAD_STOP,
    PAD_STOP_ALL
}

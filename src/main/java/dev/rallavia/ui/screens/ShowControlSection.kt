/*
 * Defines four fixed section constants; ordinals run AUTOMATION 0 to EXPORT 3.
 */
package dev.rallavia.ui.screens

enum class ShowControlSection {
    AUTOMATION,
    TIMECODE,
    SONG_TOOLS,
    EXPORT
}

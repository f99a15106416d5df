/*
 * Target kinds are stored by constant name, so renaming a constant makes read skip saved events.
 */
package dev.rallavia.automation

enum class AutomationTargetType {
    TRACK_VOLUME,
    TRACK_PAN,
    TRACK_MUTE,
    TRACK_OUTPUT_BUS,
    MASTER_VOLUME,
    CLICK_ENABLED,
    GUIDE_ENABLED,
}

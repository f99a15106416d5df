/*
 * Names the two rules for how long a manual override lasts.
 */
package dev.rallavia.automation

enum class AutomationManualOverridePolicy {
    UNTIL_NEXT_EVENT,
    UNTIL_SECTION_CHANGE
}

/*
 * Names the three kinds of anchor an automation event can use.
 */
package dev.rallavia.automation

enum class AutomationAnchorType {
    TIMELINE,
    SECTION_ENTRY,
    ARRANGEMENT_NODE_ENTRY
}

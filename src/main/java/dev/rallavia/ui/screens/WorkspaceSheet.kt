package dev.rallavia.ui.screens

/**
 * Private, so these sheet kinds are visible only within this file.
 */
private enum class WorkspaceSheet { QUICK_MIX, ARRANGEMENT, SETLIST }

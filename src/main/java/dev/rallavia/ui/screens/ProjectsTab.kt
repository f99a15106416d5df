/*
 * Defines exactly two tab values, SHOWS and SETLISTS.
 */
package dev.rallavia.ui.screens

enum class ProjectsTab { SHOWS, SETLISTS }

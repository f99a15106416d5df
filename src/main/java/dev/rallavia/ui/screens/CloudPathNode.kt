/*
 * Holds a document ID and a name as one immutable value, with equality based on both.
 */
package dev.rallavia.ui.screens

internal data class CloudPathNode(
    val documentId: String,
    val name: String
)

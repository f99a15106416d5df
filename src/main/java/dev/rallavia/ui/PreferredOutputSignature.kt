/*
 * Immutable value of product name, type and requested channel count; equality compares all three.
 */
package dev.rallavia.ui

internal data class PreferredOutputSignature(
    val productName: String,
    val type: Int,
    val requestedChannels: Int,
)

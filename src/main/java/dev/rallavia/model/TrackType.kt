/*
 * The kinds of stem. fromStorage ignores case and surrounding spaces and turns any unknown name
 * into OTHER.
 */
package dev.rallavia.model

enum class TrackType {
    CLICK,
    GUIDE,
    DRUMS,
    PERCUSSION,
    BASS,
    GUITAR,
    KEYS,
    SYNTH,
    STRINGS,
    VOCALS,
    PAD,
    OTHER;

    companion object {
        fun fromStorage(type: String): TrackType =
            entries.firstOrNull { it.name.equals(type.trim(), ignoreCase = true) } ?: OTHER
    }
}

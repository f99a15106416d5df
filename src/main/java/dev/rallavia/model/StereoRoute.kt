/*
 * The stereo side a track plays on. It is stored by name, and unknown names read back as BOTH.
 */
package dev.rallavia.model

enum class StereoRoute(val nativeCode: Int) {
    BOTH(0),
    LEFT(1),
    RIGHT(2);

    companion object {
        fun fromStorage(name: String): StereoRoute = entries.firstOrNull { it.name == name } ?: BOTH
    }
}

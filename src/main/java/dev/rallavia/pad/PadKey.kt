/*
 * Maps the twelve pitch classes to semitone offsets and labels, with shortest-interval
 * transposition and lenient parsing of stored names.
 */
package dev.rallavia.pad

enum class PadKey(
    val semitone: Int,
    val displayLabel: String,
) {
    C(0, "C"),
    CS_DB(1, "C♯/D♭"),
    D(2, "D"),
    DS_EB(3, "D♯/E♭"),
    E(4, "E"),
    F(5, "F"),
    FS_GB(6, "F♯/G♭"),
    G(7, "G"),
    GS_AB(8, "G♯/A♭"),
    A(9, "A"),
    AS_BB(10, "A♯/B♭"),
    B(11, "B");

    fun semitonesTo(target: PadKey): Int {
        // The result is kept in -5..6, so C to A gives 9, which becomes -3.
        var delta = target.semitone - semitone
        while (delta > 6) delta -= 12
        while (delta < -5) delta += 12
        return delta
    }

    companion object {
        fun fromStorage(value: String): PadKey =
            entries.firstOrNull { it.name == value } ?: C
    }
}

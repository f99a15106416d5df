/*
 * Holds a bank's pad slots and settings, with normalized cleaning both into a consistent form.
 */
package dev.rallavia.pad

data class PadBank(
    val slots: List<PadSlot> = emptyList(),
    val settings: PadBankSettings = PadBankSettings(),
) {
    fun normalized(): PadBank {
        return copy(
            slots = slots.map(PadSlot::normalized).distinctBy(PadSlot::id),
            settings = settings.normalized(),
        )
    }
}

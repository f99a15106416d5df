/*
 * Keeps a bank of pad slots and its settings in a JSON file under the given directory, and exposes
 * the current bank as a StateFlow. The bank is read once when the store is constructed. Each
 * change starts from the in-memory value, builds the next bank, and passes it to persist. Persist
 * writes the file and only then publishes the new value. Every public method is synchronized on
 * the store, so changes run one at a time.
 */
package dev.rallavia.pad

import dev.rallavia.debug.RallaViaDebugLog
import dev.rallavia.model.OutputBus
import dev.rallavia.model.StereoRoute
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class PadLibraryStore(
    private val filesDir: File,
) {
    private val bankFile = File(filesDir, "pads/pads-v1.json")
    /**
     * read() runs during construction and uses bankFile, so bankFile must be declared first
     * because property initializers run in source order.
     */
    private val _bank = MutableStateFlow(read())
    val bank: StateFlow<PadBank> = _bank.asStateFlow()

    @Synchronized
    fun snapshot(): PadBank = _bank.value

    @Synchronized
    fun upsert(slot: PadSlot) {
        val normalizedSlot = slot.normalized()
        val current = _bank.value
        // Any slot with the same id is filtered out before the new one is appended, so an upsert
        // replaces an existing slot instead of duplicating it.
        val next = current.copy(
            slots = current.slots.filter { it.id != normalizedSlot.id } + normalizedSlot,
        ).normalized()
        persist(next)
        RallaViaDebugLog.action(
            "PADS",
            "SAVE id=${normalizedSlot.id} name=${normalizedSlot.name} sourceKey=${normalizedSlot.sourceKey}",
        )
    }

    @Synchronized
    fun remove(slotId: String) {
        val current = _bank.value
        val nextSlots = current.slots.filter { it.id != slotId }
        // Equal sizes mean no slot had this id, so nothing is written or logged.
        if (nextSlots.size == current.slots.size) return
        persist(current.copy(slots = nextSlots))
        RallaViaDebugLog.action("PADS", "REMOVE id=$slotId")
    }

    @Synchronized
    fun updateSettings(settings: PadBankSettings) {
        persist(_bank.value.copy(settings = settings.normalized()))
    }

    @Synchronized
    fun pruneMissingAudio(): Int {
        val current = _bank.value
        // A slot survives only if its path is non-blank and names an existing regular file; a
        // directory at that path counts as missing.
        val retained = current.slots.filter { slot ->
            slot.filePath.isNotBlank() && File(slot.filePath).isFile
        }
        val removed = current.slots.size - retained.size
        if (removed > 0) {
            persist(current.copy(slots = retained))
            RallaViaDebugLog.warning("PADS", "PRUNE_MISSING removed=$removed")
        }
        // Returns how many slots were dropped; zero means the file was not rewritten.
        return removed
    }

    /**
     * A missing file yields the default empty bank silently. Any exception while reading or
     * parsing, such as malformed JSON, reaches getOrElse, which logs only the exception class name
     * and also returns an empty bank.
     */
    private fun read(): PadBank = runCatching {
        if (!bankFile.isFile) return@runCatching PadBank()
        val root = JSONObject(bankFile.readText())
        val settingsJson = root.optJSONObject("settings")
        val settings = PadBankSettings(
            maxPolyphony = settingsJson?.optInt("maxPolyphony", 12) ?: 12,
            masterVolume = settingsJson?.optDouble("masterVolume", 1.0)?.toFloat() ?: 1f,
        )
        val array = root.optJSONArray("slots") ?: JSONArray()
        val slots = buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val id = item.optString("id").trim()
                val filePath = item.optString("filePath").trim()
                // Entries that are not objects or lack an id or file path are skipped, so one bad
                // entry does not fail the whole read.
                if (id.isBlank() || filePath.isBlank()) continue
                add(
                    PadSlot(
                        id = id,
                        name = item.optString("name").ifBlank { "Pad" },
                        filePath = filePath,
                        sourceKey = PadKey.fromStorage(item.optString("sourceKey", "C")),
                        mode = runCatching {
                            // A missing or unknown name makes valueOf throw, so the slot falls
                            // back to ONE_SHOT; outputRoute below falls back to BOTH the same way.
                            PadTriggerMode.valueOf(item.optString("mode"))
                        }.getOrDefault(PadTriggerMode.ONE_SHOT),
                        volume = item.optDouble("volume", 1.0).toFloat(),
                        pan = item.optDouble("pan", 0.0).toFloat(),
                        outputRoute = runCatching {
                            StereoRoute.valueOf(item.optString("outputRoute"))
                        }.getOrDefault(StereoRoute.BOTH),
                        outputBus = OutputBus.fromStorage(item.optInt("outputBus", 0)),
                        chokeGroup = item.optInt("chokeGroup", 0),
                        enabled = item.optBoolean("enabled", true),
                    ).normalized()
                )
            }
        }
        PadBank(slots = slots, settings = settings).normalized()
    }.getOrElse { error ->
        RallaViaDebugLog.warning("PADS", "READ_FAILED error=${error.javaClass.simpleName}")
        PadBank()
    }

    private fun persist(bank: PadBank) {
        val normalized = bank.normalized()
        bankFile.parentFile?.mkdirs()
        val slots = JSONArray()
        normalized.slots.forEach { slot ->
            slots.put(
                JSONObject()
                    .put("id", slot.id)
                    .put("name", slot.name)
                    .put("filePath", slot.filePath)
                    .put("sourceKey", slot.sourceKey.name)
                    .put("mode", slot.mode.name)
                    .put("volume", slot.volume)
                    .put("pan", slot.pan)
                    .put("outputRoute", slot.outputRoute.name)
                    .put("outputBus", slot.outputBus.nativeCode)
                    .put("chokeGroup", slot.chokeGroup)
                    .put("enabled", slot.enabled)
            )
        }
        // The version field is written here, but read() never checks it.
        val root = JSONObject()
            .put("version", 3)
            .put(
                "settings",
                JSONObject()
                    .put("maxPolyphony", normalized.settings.maxPolyphony)
                    .put("masterVolume", normalized.settings.masterVolume),
            )
            .put("slots", slots)
        // Write to a temporary file first, then move it over the bank file.
        val temporary = File(bankFile.parentFile, "${bankFile.name}.tmp")
        temporary.writeText(root.toString(2))
        // File.renameTo does not replace an existing target on every platform, so the old file is
        // removed first.
        if (bankFile.exists()) {
            bankFile.delete()
        }
        // If the rename fails, the content is copied over instead and the temporary file is
        // deleted.
        if (!temporary.renameTo(bankFile)) {
            temporary.copyTo(bankFile, overwrite = true)
            temporary.delete()
        }
        // The flow changes only after the file steps succeed, so if a write throws, observers keep
        // the previous bank.
        _bank.value = normalized
    }
}

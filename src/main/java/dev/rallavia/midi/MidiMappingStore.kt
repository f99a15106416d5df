/*
 * Keeps saved MIDI mappings in a JSON file and mirrors them in a StateFlow for observers. The file
 * is read once when the store is built. Upsert and remove each filter the current list, write the
 * whole list to disk, then publish it. Bad entries are skipped on load rather than failing it.
 */
package dev.rallavia.midi

import android.content.Context
import dev.rallavia.debug.RallaViaDebugLog
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class MidiMappingStore(context: Context) {
    private val file = File(context.filesDir, "midi/mappings-v1.json")
    /**
     * Declared after file because read() needs it; a missing or unreadable file gives an empty
     * list.
     */
    private val _mappings = MutableStateFlow(read())
    val mappings: StateFlow<List<MidiMapping>> = _mappings.asStateFlow()

    @Synchronized
    fun upsert(mapping: MidiMapping) {
        // Only one mapping is kept per device key, port and action. Any existing one is dropped
        // and the new one is appended.
        val current = _mappings.value
            .filterNot { it.deviceStableKey == mapping.deviceStableKey && it.portNumber == mapping.portNumber && it.action == mapping.action }
        val updated = current + mapping
        // Disk is written before the flow, so if write throws, observers keep the old list.
        write(updated)
        _mappings.value = updated
        RallaViaDebugLog.action("MIDI", "MAP_SAVED action=${mapping.action} signature=${mapping.signature.label()} port=${mapping.portNumber}")
    }

    @Synchronized
    fun remove(deviceStableKey: String, portNumber: Int, action: MidiAction) {
        val updated = _mappings.value.filterNot {
            it.deviceStableKey == deviceStableKey && it.portNumber == portNumber && it.action == action
        }
        // Nothing matched, so the file is left alone and nothing is logged.
        if (updated.size == _mappings.value.size) return
        write(updated)
        _mappings.value = updated
        RallaViaDebugLog.action("MIDI", "MAP_REMOVED action=$action port=$portNumber")
    }

    /**
     * The early returns inside runCatching exit read() itself, since runCatching is inline.
     */
    private fun read(): List<MidiMapping> = runCatching {
        if (!file.isFile) return emptyList()
        val json = JSONObject(file.readText())
        val array = json.optJSONArray("mappings") ?: return emptyList()
        buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // Entries naming an action or kind that is no longer an enum constant are skipped.
                val action = runCatching { MidiAction.valueOf(item.optString("action")) }.getOrNull() ?: continue
                val kind = runCatching { MidiMessageKind.valueOf(item.optString("kind")) }.getOrNull() ?: continue
                val deviceKey = item.optString("deviceStableKey").trim()
                val port = item.optInt("portNumber", -1)
                // A missing portNumber defaults to -1 and is rejected here.
                if (deviceKey.isBlank() || port < 0) continue
                // A missing id gets a fresh random one, saved only on the next write. Channel and
                // data1 become null unless they are positive and non-negative respectively.
                add(
                    MidiMapping(
                        id = item.optString("id").ifBlank { UUID.randomUUID().toString() },
                        deviceStableKey = deviceKey,
                        portNumber = port,
                        action = action,
                        signature = MidiMessageSignature(
                            kind = kind,
                            channel = item.optInt("channel", -1).takeIf { it > 0 },
                            data1 = item.optInt("data1", -1).takeIf { it >= 0 }
                        )
                    )
                )
            }
        }
    }.getOrElse { error ->
        RallaViaDebugLog.warning("MIDI", "MAP_READ_FAILED error=${error.javaClass.simpleName}")
        emptyList()
    }

    private fun write(mappings: List<MidiMapping>) {
        file.parentFile?.mkdirs()
        val array = JSONArray()
        // A null channel or data1 leaves its key out, because org.json's put removes a key given
        // null. read() maps that absence back to null.
        mappings.forEach { mapping ->
            array.put(
                JSONObject()
                    .put("id", mapping.id)
                    .put("deviceStableKey", mapping.deviceStableKey)
                    .put("portNumber", mapping.portNumber)
                    .put("kind", mapping.signature.kind.name)
                    .put("channel", mapping.signature.channel)
                    .put("data1", mapping.signature.data1)
                    .put("action", mapping.action.name)
            )
        }
        // Write to a temporary file first, then move it over the real one
        val temporary = File(file.parentFile, "${file.name}.tmp")
        temporary.writeText(JSONObject().put("version", 1).put("mappings", array).toString(2))
        if (file.exists()) file.delete()
        // If the rename fails, the content is copied over instead and the temporary file is
        // deleted.
        if (!temporary.renameTo(file)) {
            temporary.copyTo(file, overwrite = true)
            temporary.delete()
        }
    }
}

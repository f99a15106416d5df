/*
 * Rewrites JSON text by replacing each string value that exactly equals a key in ids with the
 * mapped value. Objects and arrays are walked recursively into fresh copies. Object keys
 * themselves are never remapped, and numbers, booleans and nulls pass through.
 */
package dev.rallavia.stagepack

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object StagePackJsonRemapper {
    @Throws(JSONException::class)
    fun rewrite(text: String, ids: Map<String, String>): String {
        val trimmed = text.trim()
        // Blank text or an empty map returns the original text without parsing or reformatting it.
        if (trimmed.isEmpty() || ids.isEmpty()) return text
        return when {
            // Parsed input is re-serialised with two-space indentation, so the output's layout can
            // differ from the input even when no value changes.
            trimmed.startsWith("{") -> rewriteObject(JSONObject(trimmed), ids).toString(2)
            trimmed.startsWith("[") -> rewriteArray(JSONArray(trimmed), ids).toString(2)
            else -> text
        }
    }

    @Throws(JSONException::class)
    private fun rewriteObject(source: JSONObject, ids: Map<String, String>): JSONObject {
        val result = JSONObject()
        val keys = source.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            result.put(key, rewriteValue(source.get(key), ids))
        }
        return result
    }

    @Throws(JSONException::class)
    private fun rewriteArray(source: JSONArray, ids: Map<String, String>): JSONArray {
        val result = JSONArray()
        for (index in 0 until source.length()) {
            result.put(rewriteValue(source.get(index), ids))
        }
        return result
    }

    @Throws(JSONException::class)
    private fun rewriteValue(value: Any?, ids: Map<String, String>): Any? = when (value) {
        is JSONObject -> rewriteObject(value, ids)
        is JSONArray -> rewriteArray(value, ids)
        is String -> ids[value] ?: value
        else -> value
    }
}

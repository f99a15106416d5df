/*
 * Keeps a list of at most 16 trusted remote hosts in a versioned JSON file under the given
 * directory. Each public call takes one lock and reads the file again, so no list is cached
 * between calls. remember and forget read the list, change it and write it back through a
 * temporary file. A missing, unreadable or mismatched file reads as an empty list, and the next
 * write replaces it.
 */
package dev.rallavia.remote

import dev.rallavia.debug.RallaViaDebugLog
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class RemoteTrustedHostStore(filesDir: File) {
    private val file = File(filesDir, "remote/trusted-hosts-v1.json")
    /**
     * Held for each whole read-change-write cycle, so two threads using this instance cannot
     * interleave and lose an update.
     */
    private val lock = Any()

    fun list(): List<TrustedRemoteHost> = synchronized(lock) { read() }

    fun find(endpoint: RemoteEndpoint): TrustedRemoteHost? = synchronized(lock) {
        read().firstOrNull { host -> host.endpoint == endpoint }
    }

    /** Replaces any entry for the same endpoint and keeps the most recently connected hosts. */
    fun remember(host: TrustedRemoteHost) {
        synchronized(lock) {
            val normalized = normalized(host)
            // Remembering an endpoint again replaces its entry instead of adding a duplicate. With
            // 16 stored hosts, a 17th is sorted in and the oldest by lastConnectedAtEpochMs is
            // dropped, even if that is the new one.
            val next = (read().filterNot { it.endpoint == normalized.endpoint } + normalized)
                .sortedByDescending { it.lastConnectedAtEpochMs }
                .take(MAX_TRUSTED_HOSTS)
            write(next)
            RallaViaDebugLog.state("REMOTE", "TRUST_HOST endpoint=${normalized.endpoint.label} host=${normalized.hostName}")
        }
    }

    fun forget(endpoint: RemoteEndpoint) {
        synchronized(lock) {
            val current = read()
            val next = current.filterNot { it.endpoint == endpoint }
            // When nothing matched, there is no write and no log, and the file stays untouched.
            if (next.size != current.size) {
                write(next)
                RallaViaDebugLog.state("REMOTE", "FORGET_HOST endpoint=${endpoint.label}")
            }
        }
    }

    fun clear() {
        synchronized(lock) {
            // After deletion, read finds no file and returns an empty list.
            if (file.exists()) file.delete()
        }
    }

    private fun normalized(host: TrustedRemoteHost): TrustedRemoteHost {
        // Uses the same defaults and limits as read, so a stored entry reads back unchanged.
        val hostName = host.hostName.trim().ifBlank { "RallaVia" }.take(80)
        val token = host.sessionToken.trim().take(256)
        val result = host.copy(
            hostName = hostName,
            sessionToken = token,
            lastConnectedAtEpochMs =
                host.lastConnectedAtEpochMs.coerceAtLeast(0),
        )
        // The check runs after trimming, so a token padded with spaces up to 24 characters still
        // fails. The exception leaves remember before anything is written.
        require(result.sessionToken.length >= MIN_TOKEN_LENGTH) {
            "Remote session token is invalid."
        }
        return result
    }

    private fun read(): List<TrustedRemoteHost> = runCatching {
        // This returns from read itself, so a missing file gives an empty list with no warning.
        if (!file.isFile) return emptyList()
        val root = JSONObject(file.readText())
        // A wrong format or version throws inside runCatching, so the file reads as empty and a
        // warning is logged.
        require(root.optString("format") == FORMAT) { "Unsupported Remote trust store." }
        require(root.optInt("version", -1) == VERSION) { "Unsupported Remote trust store." }
        val array = root.optJSONArray("hosts") ?: JSONArray()
        // distinctBy keeps the first entry in file order for a repeated endpoint, and sorting by
        // newest comes after that.
        buildList {
            // Only the first 16 array items are examined, and skipped items still count toward
            // that limit.
            for (index in 0 until array.length().coerceAtMost(MAX_TRUSTED_HOSTS)) {
                val item = array.optJSONObject(index) ?: continue
                // Items with a bad endpoint or a short token are skipped one by one instead of
                // failing the whole read.
                val endpoint = RemoteEndpoint.parse(item.optString("endpoint")) ?: continue
                val token = item.optString("sessionToken").trim()
                if (token.length < MIN_TOKEN_LENGTH) continue
                add(
                    TrustedRemoteHost(
                        endpoint = endpoint,
                        hostName = item.optString("hostName", "RallaVia").trim().ifBlank { "RallaVia" }.take(80),
                        sessionToken = token.take(256),
                        lastConnectedAtEpochMs =
                            item.optLong("lastConnectedAtEpochMs", 0L).coerceAtLeast(0),
                    ),
                )
            }
        }.distinctBy { it.endpoint }.sortedByDescending { it.lastConnectedAtEpochMs }
    }.getOrElse { error ->
        RallaViaDebugLog.warning("REMOTE", "TRUST_READ_FAILED ${error.javaClass.simpleName}: ${error.message}")
        emptyList()
    }

    private fun write(hosts: List<TrustedRemoteHost>) {
        file.parentFile?.mkdirs()
        val array = JSONArray()
        hosts.take(MAX_TRUSTED_HOSTS).forEach { host ->
            array.put(
                JSONObject()
                    .put("endpoint", host.endpoint.label)
                    .put("hostName", host.hostName)
                    .put("sessionToken", host.sessionToken)
                    .put("lastConnectedAtEpochMs", host.lastConnectedAtEpochMs),
            )
        }
        val root = JSONObject()
            .put("format", FORMAT)
            .put("version", VERSION)
            .put("hosts", array)
        // If writing fails, the existing file is left as it was, because it is deleted only after
        // the temporary file is complete.
        val temp = File(file.parentFile, "${file.name}.tmp")
        temp.writeText(root.toString(2))
        if (file.exists()) file.delete()
        // If the rename fails, the temporary file is copied over the target and then removed.
        if (!temp.renameTo(file)) {
            temp.copyTo(file, overwrite = true)
            temp.delete()
        }
    }

    private companion object {
        const val FORMAT = "rallavia-remote-trust"
        const val VERSION = 1
        const val MAX_TRUSTED_HOSTS = 16
        const val MIN_TOKEN_LENGTH = 24
    }
}

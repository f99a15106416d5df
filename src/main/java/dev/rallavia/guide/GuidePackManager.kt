/*
 * Installs a guide pack from a zip chosen by URI. Matching WAV entries are copied into a staging
 * folder, and only when at least one was found does staging replace the installed pack folder.
 * listSamples then reads the installed folder back as language and cue pairs, which
 * GuideCueAnalyzer.prepare and NativeGuideReanalyzer consume.
 */
package dev.rallavia.guide

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.Locale
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One installed guide pack: spoken cue samples ("intro.wav", "coro.wav"...) grouped in one folder per
 * language. A new pack replaces the installed one as a whole.
 */
class GuidePackManager(private val context: Context) {
    data class GuideSample(val language: String, val cue: String, val file: File)

    data class InstallResult(val languages: List<String>, val samples: Int)

    private val root = File(context.filesDir, "guide-pack")

    suspend fun installZip(uri: Uri): InstallResult = withContext(Dispatchers.IO) {
        /**
         * Wiped and recreated first, so leftovers from an interrupted install never mix into this
         * one.
         */
        val staging = File(context.filesDir, "guide-pack.staging").apply { deleteRecursively(); mkdirs() }
        try {
            val input = context.contentResolver.openInputStream(uri)
                ?: throw IllegalStateException("No se pudo abrir el paquete de guía.")
            var count = 0
            ZipInputStream(input.buffered()).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    // Only "<language>/<cue>.wav" (at any depth) counts; the file is rebuilt from those two
                    // checked names, so no entry path can reach outside the pack folder.
                    val parts = entry.name.replace('\\', '/').split('/').filter { it.isNotBlank() }
                    // The second-to-last path part is the language, so an entry at the zip root is
                    // skipped. For example, "Pack/ES/Coro.WAV" gives language es and the file
                    // es/coro.wav.
                    val language = parts.getOrNull(parts.size - 2)?.lowercase(Locale.ROOT)
                    val name = parts.lastOrNull().orEmpty()
                    if (entry.isDirectory || language == null || !LANGUAGE.matches(language) ||
                        !SAMPLE.matches(name)
                    ) continue
                    val target = File(File(staging, language), name.lowercase(Locale.ROOT))
                    target.parentFile?.mkdirs()
                    target.outputStream().use { zip.copyTo(it) }
                    count++
                }
            }
            // Checked before root is touched, so a zip with no valid samples leaves the installed
            // pack as it was.
            require(count > 0) { "El paquete de guía no contiene muestras de voz (.wav por idioma)." }
            root.deleteRecursively()
            // If the rename fails, the files are copied instead, and the finally block then
            // removes staging in either case.
            if (!staging.renameTo(root)) {
                staging.copyRecursively(root, overwrite = true)
            }
            val samples = listSamples()
            InstallResult(samples.map { it.language }.distinct(), samples.size)
        } finally {
            staging.deleteRecursively()
        }
    }

    /**
     * Sorts language folders by name and the files inside each by name, so the order is stable; a
     * missing root gives an empty list. Only files whose extension is exactly lowercase "wav" are
     * listed, and install lowercases every saved name.
     */
    fun listSamples(): List<GuideSample> =
        (root.listFiles()?.filter { it.isDirectory } ?: emptyList()).sortedBy { it.name }.flatMap { dir ->
            (dir.listFiles()?.filter { it.isFile && it.extension == "wav" } ?: emptyList())
                .sortedBy { it.name }
                .map { GuideSample(dir.name, it.nameWithoutExtension, it) }
        }

    fun remove() {
        root.deleteRecursively()
    }

    private companion object {
        /**
         * LANGUAGE matches folder names such as es or pt-br. SAMPLE matches names of 1 to 64
         * letters, digits, spaces, underscores or hyphens, plus a .wav extension in any letter
         * case.
         */
        val LANGUAGE = Regex("[a-z]{2,3}(-[a-z]{2})?")
        val SAMPLE = Regex("[A-Za-z0-9 _-]{1,64}\\.[Ww][Aa][Vv]")
    }
}

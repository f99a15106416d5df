package dev.rallavia.importer

import android.content.Context
import android.provider.DocumentsContract
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import dev.rallavia.data.LibraryRepository
import dev.rallavia.data.RallaViaDatabase
import dev.rallavia.metadata.MetadataAwareSongImporter
import dev.rallavia.metadata.SongMetadataEnricher
import dev.rallavia.settings.AppSettingsRepository
import dev.rallavia.stubs.LocalFolderDocumentsProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog

/** The import chain wired as the application wires it, over an in-memory library and a stand-in folder provider. */
class ImportRig {
    val context: Context = ApplicationProvider.getApplicationContext()
    val db = Room.inMemoryDatabaseBuilder(context, RallaViaDatabase::class.java).build()
    val repository = LibraryRepository(db)
    val settings = AppSettingsRepository(context)
    val importer = MetadataAwareSongImporter(context, repository, settings, SongImporter(context, repository), SongMetadataEnricher(settings))
    val folder: File = File(context.cacheDir, "picker").apply { mkdirs() }

    init {
        Robolectric.buildContentProvider(LocalFolderDocumentsProvider::class.java)
            .create(LocalFolderDocumentsProvider.providerInfo(AUTHORITY, folder))
        // No test reaches the real services: lookups go to a closed loopback port unless a test says otherwise.
        runBlocking { settings.setMetadataServiceBaseUrl("http://127.0.0.1:9") }
    }

    /** Waits for the background enrichment that every import schedules, so none outlives its test. */
    fun awaitEnrichment(songId: String) {
        repeat(150) {
            if (ShadowLog.getLogs().any { it.msg.contains("BACKGROUND_COMPLETE song=$songId") || it.msg.contains("BACKGROUND_FAILED song=$songId") }) return
            Thread.sleep(100)
        }
        error("enrichment of $songId did not finish")
    }

    /** Settings live in one process-wide DataStore, so each test leaves them as it found them. */
    fun close() = runBlocking {
        settings.setMetadataServiceBaseUrl(null)
        settings.setMetadataOnlineLookupEnabled(true)
        settings.setMetadataLocalAnalysisEnabled(true)
        db.close()
    }

    /** A picked document, as the system picker would hand it over. */
    fun document(relative: String) = DocumentsContract.buildDocumentUri(AUTHORITY, "root/$relative")

    fun tree(relative: String) = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root/$relative")

    fun put(relative: String, bytes: ByteArray) = File(folder, relative).apply { parentFile?.mkdirs(); writeBytes(bytes) }

    companion object {
        const val AUTHORITY = "dev.rallavia.test.documents"
        const val RATE = 22_050

        /** 16-bit mono WAV: clicks (5 ms bursts) every [clickEveryMs] from [firstClickMs], or a sine of [toneHz]. */
        fun wav(seconds: Double, toneHz: Double = 0.0, clickEveryMs: Int = 0, firstClickMs: Int = 0): ByteArray {
            val frames = (seconds * RATE).toInt()
            val pcm = ByteBuffer.allocate(frames * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until frames) {
                val ms = i * 1000.0 / RATE
                val value = when {
                    clickEveryMs > 0 -> if (ms >= firstClickMs && (ms - firstClickMs) % clickEveryMs < 5) 0.8 else 0.0
                    else -> 0.5 * sin(2 * Math.PI * toneHz * i / RATE)
                }
                pcm.putShort((value * 32767).toInt().toShort())
            }
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".toByteArray()).putInt(36 + frames * 2).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(frames * 2)
            return header.array() + pcm.array()
        }

        fun zip(vararg entries: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip -> entries.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes) } }
        }.toByteArray()
    }
}

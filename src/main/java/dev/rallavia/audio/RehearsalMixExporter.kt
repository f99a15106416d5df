package dev.rallavia.audio

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import dev.rallavia.debug.RallaViaDebugLog
import dev.rallavia.model.StereoRoute
import dev.rallavia.model.TrackType
import java.io.File
import kotlin.math.roundToInt

/**
 * Renders the loaded song as the player is set now (mixer, click and guide switches, tempo and
 * pitch) into one WAV in the cache, and encodes it to MP3 when asked.
 */
class RehearsalMixExporter(private val context: Context, private val native: NativeAudioEngine) {
    fun export(snapshot: PlayerState, format: RehearsalMixFormat): Result<File> = runCatching {
        val song = requireNotNull(snapshot.song) { "No song is loaded." }
        // One export at a time lives in the cache; older renders are dropped.
        val dir = File(context.cacheDir, "rehearsal-mix").apply { mkdirs() }
        dir.listFiles()?.forEach { it.delete() }
        val name = song.title.replace(Regex("[^\\p{L}\\p{N} _-]"), "").trim().ifEmpty { "mezcla" } + " - ensayo"
        val wav = File(dir, "$name.wav")
        val tracks = snapshot.tracks.filter {
            when (TrackType.fromStorage(it.type)) {
                TrackType.CLICK -> snapshot.clickEnabled
                TrackType.GUIDE -> snapshot.guideEnabled
                else -> true
            }
        }
        RallaViaDebugLog.action("EXPORT", "REHEARSAL_RENDER song=${song.id} tracks=${tracks.size} format=$format")
        val error = native.renderRehearsalMix(
            outputPath = wav.absolutePath,
            tracks = tracks,
            stemOnly = null,
            outputExport = STEREO_MIX_EXPORT,
            startFrame = 0L,
            outputGain = 1f,
            rehearsalPlaybackSpeed = snapshot.tempoRatio,
            // The renderer transposes by whole semitones.
            transposeSemitones = snapshot.pitchSemitones.roundToInt(),
            normalizePeak = false,
            loopPlayback = false,
            revision = 1,
            stereoRoute = StereoRoute.BOTH,
        )
        check(error == null) { error ?: "" }
        if (format == RehearsalMixFormat.WAV) return@runCatching wav
        RallaViaMp3Encoder.encode(wav, File(dir, "$name.mp3")).getOrThrow().also { wav.delete() }
    }

    fun saveCopy(file: File, uri: Uri): Result<Unit> = runCatching {
        val output = checkNotNull(context.contentResolver.openOutputStream(uri)) { "Cannot open the destination." }
        output.use { out -> file.inputStream().use { it.copyTo(out) } }
    }

    companion object {
        // Export kind 0 is the plain mixdown of the song (pads render their keys with kind 4).
        private const val STEREO_MIX_EXPORT = 0

        fun shareIntent(context: Context, file: File): Intent {
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val type = RehearsalMixFormat.entries.firstOrNull { it.extension == file.extension }?.mimeType ?: "audio/*"
            return Intent(Intent.ACTION_SEND)
                .setType(type)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}

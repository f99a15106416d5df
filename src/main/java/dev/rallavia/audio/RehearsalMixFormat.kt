/*
 * Pairs each rehearsal mix export format with its file extension and MIME type.
 */
package dev.rallavia.audio

enum class RehearsalMixFormat(val extension: String, val mimeType: String) {
    MP3(extension = "mp3", mimeType = "audio/mpeg"),
    WAV(extension = "wav", mimeType = "audio/wav")
}

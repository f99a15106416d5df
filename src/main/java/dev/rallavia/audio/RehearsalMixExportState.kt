package dev.rallavia.audio

/** Progress and result of one rehearsal mix export, as the export panel shows it. */
data class RehearsalMixExportState(
    val running: Boolean = false,
    val format: RehearsalMixFormat = RehearsalMixFormat.MP3,
    val filePath: String? = null,
    val fileName: String? = null,
    val sizeBytes: Long = 0L,
    val savedCopy: Boolean = false,
    val error: String? = null,
)

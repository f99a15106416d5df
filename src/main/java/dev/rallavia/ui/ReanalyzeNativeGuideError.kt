package dev.rallavia.ui

import dev.rallavia.guide.NativeGuideReanalyzer
import dev.rallavia.model.SongEntity

suspend fun RallaViaViewModel.reanalyzeNativeGuideError(song: SongEntity): NativeGuideReanalyzer.Result {
    // Progress is clamped to 0–100, and each update marks the guide reanalyzing and clears any earlier
    // error.
    return app.nativeGuideReanalyzer.reanalyze(song.id, settings.value.nativeGuideLanguage) { percent ->
        _nativeGuideState.value = _nativeGuideState.value.copy(reanalyzing = true, progress = percent.coerceIn(0, 100), error = null)
    }
}

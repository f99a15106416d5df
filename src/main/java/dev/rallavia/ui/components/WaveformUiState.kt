package dev.rallavia.ui.components

import dev.rallavia.waveform.WaveformPeakCache

/** Load state of the waveform peak data shown in the UI. */
private sealed interface WaveformUiState {
    data object Loading : WaveformUiState
    data class Ready(val data: WaveformPeakCache.PeakData) : WaveformUiState
    /**
     * message may be null, so a failure can carry no text.
     */
    data class Failed(val message: String?) : WaveformUiState
}

package dev.rallavia.audio

import kotlinx.coroutines.flow.update

// Back to READY with position and pending playback data cleared; everything else is kept.
fun AudioEngineController.resetPlayerState() {
    // update may rerun this lambda under contention, so it must stay free of side effects.
    _state.update { current ->
        current.copy(
            engineState = EngineState.READY,
            positionMs = 0L,
            countInState = null,
            pendingSeekMs = null,
            pendingSectionId = null,
            countInStartedAtMs = 0L,
            errorMessage = null,
        )
    }
}

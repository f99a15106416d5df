package dev.rallavia.audio

import dev.rallavia.model.OutputBus
import dev.rallavia.model.SectionEntity
import dev.rallavia.model.SongEntity
import dev.rallavia.model.StereoRoute
import dev.rallavia.model.TrackEntity

/**
 * What the transport, the mixer and the output hold now. Track indices used by the mixer setters
 * are positions in tracks, click tracks included.
 */
data class PlayerState(
    val song: SongEntity? = null,
    val tracks: List<TrackEntity> = emptyList(),
    val sections: List<SectionEntity> = emptyList(),
    val engineState: EngineState = EngineState.IDLE,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val isPlaying: Boolean = false,
    val isCountingIn: Boolean = false,
    val countInState: CountInState? = null,
    val countInStartedAtMs: Long = 0L,
    val pendingSeekMs: Long? = null,
    val pendingSectionId: String? = null,
    val currentSection: SectionEntity? = null,
    val queuedSectionId: String? = null,
    val loopSectionId: String? = null,
    val preloadedSongId: String? = null,
    val crossfadeInProgress: Boolean = false,
    val effectiveBpm: Double? = null,
    val tempoRatio: Float = 1f,
    val pitchSemitones: Float = 0f,
    val masterVolume: Float = 1f,
    val volumeLimit: Float = 1f,
    val autoStart: Boolean = false,
    val clickEnabled: Boolean = true,
    val clickVolume: Float = 1f,
    val clickBus: OutputBus = OutputBus.OUT_1_2,
    val clickSubdivision: ClickSubdivision = ClickSubdivision.QUARTERS,
    val clickRoute: StereoRoute = StereoRoute.BOTH,
    val countInBars: Int = 0,
    val guideEnabled: Boolean = true,
    val guideSource: GuideSource = GuideSource.ORIGINAL,
    val selectedOutputDeviceId: Int? = null,
    val requestedOutputChannels: Int = 2,
    val outputChannelCount: Int = 2,
    val errorMessage: String? = null,
)

/** A running count-in: its length in bars and the song time still to count. */
data class CountInState(val bars: Int, val remainingMs: Long)

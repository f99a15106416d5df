package dev.rallavia.audio

/** Where the spoken guide comes from: the song's own guide track or cues built from a guide pack. */
enum class GuideSource {
    ORIGINAL,
    CUE
}

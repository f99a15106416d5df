package dev.rallavia.audio

/** Clicks per beat of the generated metronome. */
enum class ClickSubdivision(val clicksPerBeat: Int) {
    QUARTERS(1),
    EIGHTHS(2),
    SIXTEENTHS(4),
    TRIPLETS(3)
}

package dev.rallavia.ui.components

/** Unit in which the calibration value is edited. */
internal enum class CalibrationUnit { MILLISECONDS, BEATS }

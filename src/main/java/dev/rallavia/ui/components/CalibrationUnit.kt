package dev.rallavia.ui.components

/** Unit in which the calibration value is edited. */
private enum class CalibrationUnit { MILLISECONDS, BEATS }

package dev.rallavia.ui.theme

import androidx.compose.ui.graphics.Color

object RallaViaColors {
    val Canvas = Color(0xFF0B0C0E)
    val surface = Color(0xFF111316)
    val surfaceRaised = Color(0xFF17191D)
    val surfaceBright = Color(0xFF202328)
    val Accent = Color(0xFF93A8BA)
    val AccentContainer = Color(0xFF202A32)
    /**
     * cyan and CyanContainer reuse the Accent values, so changing Accent or AccentContainer also
     * changes both of these.
     */
    val cyan = Accent
    val CyanContainer = AccentContainer
    val violet = Color(0xFFA29EAA)
    val VioletContainer = Color(0xFF29272D)
    val mint = Color(0xFF8EAA98)
    val amber = Color(0xFFC0A06B)
    val Danger = Color(0xFFC17C82)
    val Text = Color(0xFFF1F0ED)
    val TextMuted = Color(0xFFA6A7AA)
    val TextFaint = Color(0xFF767980)
    val Outline = Color(0xFF292C31)
    val outlineStrong = Color(0xFF3A3E45)
}

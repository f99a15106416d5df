package dev.rallavia.ui.theme

import androidx.compose.ui.graphics.Color

object RallaViaColors {
    val Canvas = Color(0xFF0B0C0E)
    val Surface = Color(0xFF111316)
    val SurfaceRaised = Color(0xFF17191D)
    val SurfaceBright = Color(0xFF202328)
    val Accent = Color(0xFF93A8BA)
    val AccentContainer = Color(0xFF202A32)
    /**
     * Cyan and CyanContainer reuse the Accent values, so changing Accent or AccentContainer also
     * changes both of these.
     */
    val Cyan = Accent
    val CyanContainer = AccentContainer
    val Violet = Color(0xFFA29EAA)
    val VioletContainer = Color(0xFF29272D)
    val Mint = Color(0xFF8EAA98)
    val Amber = Color(0xFFC0A06B)
    val Danger = Color(0xFFC17C82)
    val Text = Color(0xFFF1F0ED)
    val TextMuted = Color(0xFFA6A7AA)
    val TextFaint = Color(0xFF767980)
    val Outline = Color(0xFF292C31)
    val OutlineStrong = Color(0xFF3A3E45)
}

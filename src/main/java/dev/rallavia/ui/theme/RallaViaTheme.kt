package dev.rallavia.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** The app's one (dark, stage-friendly) theme: RallaViaColors mapped onto Material roles. */
@Composable
fun RallaViaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = RallaViaColors.Accent,
            onPrimary = RallaViaColors.Canvas,
            primaryContainer = RallaViaColors.AccentContainer,
            secondary = RallaViaColors.mint,
            tertiary = RallaViaColors.violet,
            tertiaryContainer = RallaViaColors.VioletContainer,
            background = RallaViaColors.Canvas,
            surface = RallaViaColors.surface,
            surfaceVariant = RallaViaColors.surfaceRaised,
            surfaceContainer = RallaViaColors.surfaceRaised,
            surfaceContainerHigh = RallaViaColors.surfaceBright,
            onBackground = RallaViaColors.Text,
            onSurface = RallaViaColors.Text,
            onSurfaceVariant = RallaViaColors.TextMuted,
            outline = RallaViaColors.Outline,
            outlineVariant = RallaViaColors.outlineStrong,
            error = RallaViaColors.Danger,
        ),
        content = content,
    )
}

object RallaViaSpacing {
    val lg = 16.dp
}

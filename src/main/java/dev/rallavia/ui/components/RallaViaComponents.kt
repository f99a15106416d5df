/*
 * Provides shared Compose building blocks: a bordered panel, a capsule label, a caption-over-value
 * metric, and the rule that picks a section's display colour. The components take their colours
 * from RallaViaColors and the Material theme. Borders and fills are tinted from a single accent
 * colour by alpha.
 */
package dev.rallavia.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.rallavia.model.SectionEntity
import dev.rallavia.ui.theme.RallaViaColors
import kotlin.math.absoluteValue

/** A raised card with an accent-tinted border; its children stack in a column. */
@Composable
fun RallaViaPanel(
    modifier: Modifier = Modifier,
    accent: Color = RallaViaColors.Outline,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The border uses the accent at 55% alpha, so both the default outline and any caller accent
    // appear as a tint rather than at full strength.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = RallaViaColors.surfaceRaised,
        border = BorderStroke(1.dp, accent.copy(alpha = 0.55f)),
    ) {
        // Panel content gets a fixed 16 dp inset, and the caller's ColumnScope lambda is passed
        // straight to the Column.
        Column(Modifier.padding(16.dp), content = content)
    }
}

/** A small capsule label in its colour. */
@Composable
fun RallaViaPill(text: String, color: Color, modifier: Modifier = Modifier) {
    // RoundedCornerShape(50) means 50 percent corners, so the ends stay fully round at any text
    // length.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(50),
        color = color.copy(alpha = 0.14f),
        border = BorderStroke(1.dp, color.copy(alpha = 0.6f)),
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
            color = color,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** A muted caption over a large value. */
@Composable
fun RallaViaMetric(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.onSurface,
) {
    // The caption always uses the muted text colour, and the color parameter tints only the value.
    Column(modifier) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = RallaViaColors.TextMuted)
        Text(value, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = color)
    }
}

/**
 * Fallback colours for sections stored without one, chosen by sortOrder modulo the five entries:
 * sortOrder 7 gives 7 % 5 = 2, which is amber. absoluteValue keeps negative orders in range, so -3
 * maps to index 3.
 */
private val sectionPalette = listOf(
    RallaViaColors.Accent, RallaViaColors.mint, RallaViaColors.amber, RallaViaColors.violet, RallaViaColors.Danger,
)

/** The section's own colour; sections stored without one (0) take a palette colour by position. */
fun sectionDisplayColor(section: SectionEntity): Color =
    if (section.colorArgb != 0L) Color(section.colorArgb) else sectionPalette[section.sortOrder.absoluteValue % sectionPalette.size]

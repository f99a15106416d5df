/*
 * Draws the app's stage control icons as Canvas shapes rather than image resources. StageGlyph
 * sets up the modifier chain and the fixed size, then hands the draw scope to drawStageIcon.
 * drawStageIcon picks one branch per StageIcon value and places every shape as a fraction of a
 * square side. The two triangle helpers build the path geometry used by the transport branches.
 * Because everything scales with the side, each glyph keeps its proportions at any size.
 */
package dev.rallavia.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Vector line/fill glyphs drawn as Canvas geometry, centered in a square of
 * the smaller canvas side. The [contentDescription] labels the glyph itself;
 * when it is null no semantics are attached.
 */
@Composable
fun StageGlyph(
  icon: StageIcon,
  contentDescription: String?,
  modifier: Modifier = Modifier,
  size: Dp = 24.dp,
  tint: Color = LocalContentColor.current,
) {
  // The caller's modifier is applied before the size, so a size constraint already in that
  // modifier bounds the size parameter.
  Canvas(
    modifier = (
      if (contentDescription != null) modifier.semantics { this.contentDescription = contentDescription }
      else modifier
      )
      .size(size),
  ) {
    drawStageIcon(icon, tint)
  }
}

private fun DrawScope.drawStageIcon(icon: StageIcon, tint: Color) {
  // Worked example: on a 40×24 canvas, side is 24, ox is 8 and oy is 0, so the glyph sits centered
  // horizontally.
  val side = minOf(size.width, size.height)
  val ox = (size.width - side) / 2f
  val oy = (size.height - side) / 2f

  // x and y turn a fraction into an absolute coordinate inside the centered square, while s only
  // scales a length and adds no offset. With side 24 and ox 8, x(0.5) is 20 and s(0.5) is 12.
  fun x(fraction: Float) = ox + side * fraction
  fun y(fraction: Float) = oy + side * fraction
  fun s(fraction: Float) = side * fraction

  // Only the LIVE and PANIC rings use this stroke; every other shape is filled.
  val stroke = Stroke(width = s(0.085f), cap = StrokeCap.Round)

  when (icon) {
    StageIcon.LIBRARY -> {
      val tile = s(0.34f)
      // The tiles are 0.34 wide and start at 0.12 and 0.54, so each one ends at 0.46 or 0.88. That
      // leaves 0.12 margins and a 0.08 gap.
      for ((fx, fy) in listOf(0.12f to 0.12f, 0.54f to 0.12f, 0.12f to 0.54f, 0.54f to 0.54f)) {
        drawRoundRect(
          color = tint,
          topLeft = Offset(x(fx), y(fy)),
          size = Size(tile, tile),
          cornerRadius = CornerRadius(s(0.09f)),
        )
      }
    }

    StageIcon.SETLISTS -> {
      for (fy in listOf(0.22f, 0.50f, 0.78f)) {
        drawCircle(color = tint, radius = s(0.075f), center = Offset(x(0.17f), y(fy)))
        drawLine(
          color = tint,
          start = Offset(x(0.36f), y(fy)),
          end = Offset(x(0.86f), y(fy)),
          strokeWidth = s(0.10f),
          cap = StrokeCap.Round,
        )
      }
    }

    StageIcon.LIVE -> {
      // The triangle spans x 0.40 to 0.72 and y 0.30 to 0.70, so its tip sits on the ring's
      // horizontal center line.
      drawCircle(color = tint, radius = s(0.40f), center = Offset(x(0.5f), y(0.5f)), style = stroke)
      drawPath(path = trianglePath(x(0.4f), y(0.3f), s(0.32f), s(0.4f)), color = tint)
    }

    StageIcon.PADS -> {
      for (fx in listOf(0.20f, 0.50f, 0.80f)) {
        for (fy in listOf(0.20f, 0.50f, 0.80f)) {
          drawCircle(color = tint, radius = s(0.095f), center = Offset(x(fx), y(fy)))
        }
      }
    }

    StageIcon.MIXER -> {
      // Each pair is a fader column x and a knob y.
      for ((fx, fy) in listOf(0.20f to 0.62f, 0.50f to 0.34f, 0.80f to 0.72f)) {
        drawLine(
          color = tint,
          start = Offset(x(fx), y(0.12f)),
          end = Offset(x(fx), y(0.88f)),
          strokeWidth = s(0.075f),
          cap = StrokeCap.Round,
        )
        // The knob is centered on (fx, fy) by subtracting half its width (0.16) and half its
        // height (0.08).
        drawRoundRect(
          color = tint,
          topLeft = Offset(x(fx) - s(0.16f), y(fy) - s(0.08f)),
          size = Size(s(0.32f), s(0.16f)),
          cornerRadius = CornerRadius(s(0.08f)),
        )
      }
    }

    StageIcon.ADVANCED -> {
      // The pairs are unpacked as row y first, then knob x, which is the reverse of the MIXER
      // pairs.
      for ((fy, fx) in listOf(0.22f to 0.66f, 0.50f to 0.34f, 0.78f to 0.58f)) {
        drawLine(
          color = tint,
          start = Offset(x(0.12f), y(fy)),
          end = Offset(x(0.88f), y(fy)),
          strokeWidth = s(0.075f),
          cap = StrokeCap.Round,
        )
        drawCircle(color = tint, radius = s(0.115f), center = Offset(x(fx), y(fy)))
      }
    }

    StageIcon.SETTINGS -> {
      val center = Offset(x(0.5f), y(0.5f))
      // Each bar runs through the center, so six bars rotated in 30° steps give twelve teeth. The
      // bar spans 0.04 to 0.96, and the teeth stick out past the 0.31 disc from 0.31 to 0.46.
      for (i in 0 until 6) {
        rotate(degrees = i * 30f, pivot = Offset(x(0.5f), y(0.5f))) {
          drawRoundRect(
            color = tint,
            topLeft = Offset(x(0.5f) - s(0.075f), y(0.5f) - s(0.46f)),
            size = Size(s(0.15f), s(0.92f)),
            cornerRadius = CornerRadius(s(0.06f)),
          )
        }
      }
      drawCircle(color = tint, radius = s(0.31f), center = center)
    }

    // The triangle covers x 0.24 to 0.82 and y 0.14 to 0.86.
    StageIcon.PLAY -> drawPath(path = trianglePath(x(0.24f), y(0.14f), s(0.58f), s(0.72f)), color = tint)

    StageIcon.PAUSE -> {
      // The bars span 0.24 to 0.44 and 0.56 to 0.76, leaving a 0.12 gap between them.
      for (fx in listOf(0.24f, 0.56f)) {
        drawRoundRect(
          color = tint,
          topLeft = Offset(x(fx), y(0.16f)),
          size = Size(s(0.20f), s(0.68f)),
          cornerRadius = CornerRadius(s(0.06f)),
        )
      }
    }

    StageIcon.STOP -> drawRoundRect(
      color = tint,
      topLeft = Offset(x(0.22f), y(0.22f)),
      size = Size(s(0.56f), s(0.56f)),
      cornerRadius = CornerRadius(s(0.10f)),
    )

    StageIcon.PANIC -> {
      drawCircle(color = tint, radius = s(0.42f), center = Offset(x(0.5f), y(0.5f)), style = stroke)
      drawRoundRect(
        color = tint,
        topLeft = Offset(x(0.34f), y(0.34f)),
        size = Size(s(0.32f), s(0.32f)),
        cornerRadius = CornerRadius(s(0.07f)),
      )
    }

    StageIcon.PREVIOUS -> {
      // The bar spans x 0.18 to 0.29, and the left-pointing tip starts at 0.30, just clear of the
      // bar.
      drawPath(path = mirroredTrianglePath(x(0.30f), y(0.18f), s(0.44f), s(0.64f)), color = tint)
      drawRoundRect(
        color = tint,
        topLeft = Offset(x(0.18f), y(0.18f)),
        size = Size(s(0.11f), s(0.64f)),
        cornerRadius = CornerRadius(s(0.05f)),
      )
    }

    StageIcon.NEXT -> {
      // This mirrors PREVIOUS: the tip reaches 0.70 and the bar follows at 0.71 to 0.82.
      drawPath(path = trianglePath(x(0.26f), y(0.18f), s(0.44f), s(0.64f)), color = tint)
      drawRoundRect(
        color = tint,
        topLeft = Offset(x(0.71f), y(0.18f)),
        size = Size(s(0.11f), s(0.64f)),
        cornerRadius = CornerRadius(s(0.05f)),
      )
    }
  }
}

/** Right-pointing triangle, `w` wide and `h` tall, tip at half its height. */
private fun trianglePath(left: Float, top: Float, w: Float, h: Float): Path =
  Path().apply {
    // The vertices are top-left, then the right tip, then bottom-left, and close() adds the left
    // edge.
    moveTo(left, top)
    lineTo(left + w, top + h / 2f)
    lineTo(left, top + h)
    close()
  }

/** Left-pointing counterpart of [trianglePath] within the same bounds. */
private fun mirroredTrianglePath(left: Float, top: Float, w: Float, h: Float): Path =
  Path().apply {
    // The vertices are top-right, then the left tip, then bottom-right, so the shape is reflected
    // across the vertical midline of the bounds.
    moveTo(left + w, top)
    lineTo(left, top + h / 2f)
    lineTo(left + w, top + h)
    close()
  }

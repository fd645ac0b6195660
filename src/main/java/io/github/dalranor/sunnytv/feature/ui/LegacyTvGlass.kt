/*
 * Draws a frosted-glass panel by layering, inside the clipped shape: an opaque background, the
 * part of a shared backdrop frame lying under this element (slightly magnified), a translucent
 * surface tint, an optional accent gradient, a thin light outline, and finally the element's own
 * content. While in composition, the modifier counts itself as a consumer on the GlassBackdrop and
 * sends a signal on its updates channel. Its position comes from onGloballyPositioned and is
 * compared with the backdrop's coordinates at draw time.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun Modifier.legacyTvLiquidGlass(
    source: GlassBackdrop,
    shape: Shape,
    radius: Dp,
    material: String,
    surfaceAlpha: () -> Float,
): Modifier {
    val palette = LocalSunnyPalette.current
    // Keyed on source, so switching backdrops decrements the old counter on dispose and increments
    // the new one.
    DisposableEffect(source) {
        source.tvConsumers += 1
        source.updates.trySend(Unit)
        onDispose { source.tvConsumers -= 1 }
    }
    // neverEqualPolicy makes every positioning callback count as a change even when the same
    // coordinates instance is reported again, so the draw block that reads it is invalidated.
    var localCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null, neverEqualPolicy()) }
    return this
        .clip(shape)
        .onGloballyPositioned { localCoordinates = it }
        .drawWithContent {
            val sourceCoordinates = source.coordinates
            val currentCoordinates = localCoordinates
            // Painted first so the panel stays opaque when there is no frame or either layout is
            // detached.
            drawRect(palette.background)
            val frame = source.legacyFrame
            if (
                frame != null &&
                sourceCoordinates?.isAttached == true &&
                currentCoordinates?.isAttached == true
            ) {
                // Offset of this element inside the backdrop: element at screen (300, 200) and
                // backdrop at (100, 50) gives (200, 150).
                val localInSource = currentCoordinates.positionOnScreen() -
                    sourceCoordinates.positionOnScreen()
                // Draw the backdrop region under this element, slightly zoomed about its center.
                val scaleX = 1.015f
                val pivot = Offset(size.width / 2f, size.height / 2f)
                // The translate shifts the backdrop so the pixels under the element land at its
                // origin, then the scale enlarges them about the centre: a 200 px wide panel gains
                // 3 px, about 1.5 px per side.
                withTransform({
                    scale(scaleX = scaleX, scaleY = scaleX, pivot = pivot)
                    translate(left = -localInSource.x, top = -localInSource.y)
                }) {
                    // The frame is stretched to the backdrop's layout size, whatever the bitmap's
                    // pixel size is.
                    drawImage(
                        image = frame.clear.asImageBitmap(),
                        dstSize = sourceCoordinates.size,
                        filterQuality = FilterQuality.Medium,
                    )
                }
            }
            // surfaceAlpha is called during drawing, so state it reads triggers a redraw rather
            // than a recomposition.
            drawRect(palette.surface.copy(alpha = surfaceAlpha()))
            // Only the exact value "aurora" adds the accent gradient.
            if (material == "aurora") {
                drawRect(
                    brush = Brush.linearGradient(
                        colors = listOf(
                            palette.accent.copy(alpha = 0.09f),
                            Color.Transparent,
                            palette.accent2.copy(alpha = 0.08f),
                        ),
                    ),
                )
            }
            val stroke = 0.75.dp.toPx()
            // Half the stroke width is passed as the inset, because a stroke is centred on its
            // path.
            val outline = shape.concentricInsetOutline(size, stroke / 2f, layoutDirection, this)
            drawOutline(
                outline = outline,
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.White.copy(alpha = 0.36f),
                        Color.White.copy(alpha = 0.04f),
                        Color.White.copy(alpha = 0.18f),
                    ),
                    start = Offset.Zero,
                    end = Offset(size.width, size.height),
                ),
                style = Stroke(width = stroke),
            )
            // Content is drawn last, so it sits above every glass layer.
            drawContent()
        }
}

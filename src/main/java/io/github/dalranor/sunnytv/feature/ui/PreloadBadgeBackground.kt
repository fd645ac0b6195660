/*
 * Draws an animated backdrop of media-format badges behind a preload screen. The badges are
 * painted once into a horizontal strip bitmap, which is tiled across several rows that scroll in
 * alternating directions and then darkened by a radial vignette. The scroll phase comes from an
 * optional InfiniteTransition; with none, the rows stay still at their staggered offsets. The
 * scroll value is read only inside onDrawBehind, so each animation frame redraws without
 * rebuilding the cached strip.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import io.github.dalranor.sunnytv.core.model.MediaFormatBadge
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min

/**
 * mapNotNull drops any badge for which badgeArtwork returns null, so the strip may hold fewer than
 * the fifteen listed. The list order sets the left-to-right order within the strip.
 */
private val preloadBadgeArtwork =
    listOf(
        MediaFormatBadge.RES_4K,
        MediaFormatBadge.DTS,
        MediaFormatBadge.HEVC,
        MediaFormatBadge.HDR10_PLUS,
        MediaFormatBadge.MKV,
        MediaFormatBadge.BIT_12,
        MediaFormatBadge.BLURAY,
        MediaFormatBadge.AVC,
        MediaFormatBadge.DTS_X,
        MediaFormatBadge.RES_8K,
        MediaFormatBadge.MP4,
        MediaFormatBadge.HDR10,
        MediaFormatBadge.REMUX,
        MediaFormatBadge.DTS_HD_MA,
        MediaFormatBadge.BIT_10
    ).mapNotNull(::badgeArtwork)

@Composable
fun PreloadBadgeBackground(
    transition: InfiniteTransition?,
    modifier: Modifier = Modifier
) {
    val motion = LocalMotion.current
    // Runs linearly from 0 to 1 over motion.duration(23_000) and restarts. A null transition
    // leaves this null, which is drawn as offset 0.
    val scroll: State<Float>? = transition?.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(motion.duration(23_000), easing = LinearEasing)),
        label = "preload-badge-scroll"
    )
    val badges = preloadBadgeArtwork.map { painterResource(it) }

    Box(
        modifier = modifier
            .clipToBounds()
            .testTag("media-format-preload:badges")
            .drawWithCache {
                // A layout at least as wide as it is tall gets 4 rows; a taller one gets 8.
                val rows = if (size.width >= size.height) 4 else 8
                val rowHeight = size.height / rows
                // The icon height is capped at 34dp and at 54% of the row, and kept at least 1px.
                // For example, a 400px-tall landscape box gives rowHeight 100, so the icon is
                // min(34dp, 54px).
                val iconHeight = min(34.dp.toPx(), rowHeight * 0.54f).coerceAtLeast(1f)
                val spacing = 32.dp.toPx()
                val widths = badges.map {
                    // Scales each badge's intrinsic width by the same factor as its height, so
                    // aspect ratios are kept.
                    it.intrinsicSize.width * iconHeight / it.intrinsicSize.height
                }
                // Spacing is counted after every badge, including the last, so the gap at the seam
                // between tiled copies matches the inner gaps.
                val stripWidth = widths.sum() + spacing * widths.size
                val strip = ImageBitmap(
                    ceil(stripWidth).toInt(),
                    ceil(iconHeight).toInt()
                )
                val stripBounds = Size(strip.width.toFloat(), strip.height.toFloat())
                // Render all badges once into a single horizontal strip bitmap.
                CanvasDrawScope().draw(
                    this,
                    layoutDirection,
                    Canvas(strip),
                    stripBounds
                ) {
                    var x = 0f
                    badges.forEachIndexed { index, artwork ->
                        val width = widths[index]
                        translate(x, 0f) {
                            with(artwork) {
                                draw(Size(width, iconHeight))
                            }
                        }
                        x += width + spacing
                    }
                }
                val vignette = Brush.radialGradient(
                    0f to Color.Black.copy(alpha = 0.89f),
                    0.36f to Color.Black.copy(alpha = 0.78f),
                    0.73f to Color.Black.copy(alpha = 0.32f),
                    1f to Color.Transparent,
                    center = Offset(size.width / 2f, size.height / 2f),
                    radius = (size.minDimension * 0.64f).coerceAtLeast(1f)
                )

                onDrawBehind {
                    // The badges are drawn at 36% alpha over this black base.
                    drawRect(Color.Black)
                    val offset = scroll?.value ?: 0f
                    // Alternate rows scroll in opposite directions, tiling the strip across the width.
                    repeat(rows) { row ->
                        val direction = if (row % 2 == 0) 1f else -1f
                        // The row * 0.37 term staggers the rows' starting positions. For row 1 at
                        // offset 0.5, travel is 0.37 - 0.5 = -0.13; subtracting floor gives 0.87
                        // of the strip width, so negative travel still yields a phase in [0, 1).
                        val travel = row * 0.37f + direction * offset
                        val phase = (travel - floor(travel)) * stripBounds.width
                        // Centres the strip vertically within its row.
                        val y = (row + 0.5f) * rowHeight - strip.height / 2f
                        // Starts one phase to the left and repeats the strip at its own width
                        // until the draw area's right edge is covered.
                        var x = -phase
                        while (x < this@onDrawBehind.size.width) {
                            drawImage(strip, Offset(x, y), alpha = 0.36f)
                            x += stripBounds.width
                        }
                    }
                    // Drawn last, over the badges: darkest at the centre and transparent at a
                    // radius of 64% of the smaller side.
                    drawRect(vignette)
                }
            }
    )
}

/*
 * Draws a 56 by 32 dp decorative switch whose track and knob follow the material id and palette
 * read from composition locals. The track is painted in one cached draw pass: an optional neon
 * glow, a fill brush from switchTrackFill, raised shading and paper rules clipped to the track
 * path, then an inset border for outline and neon. The knob is a 24 dp child moved by an animated
 * offset and drawn in layers: a shifted shadow, an optional material surface, a clip, then the
 * fill from switchPuckFill with paper rules and a highlight on top. The brush helpers at the end
 * pick colors per material id, with a flat fallback for ids they do not list.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

/** Material-aware settings switch; purely visual, its semantics are cleared. */
@Composable
fun ThemeSwitch(checked: Boolean, enabled: Boolean = true, modifier: Modifier = Modifier) {
    val appearance = LocalNativeAppearance.current
    val palette = LocalSunnyPalette.current
    val id = appearance.material
    // Palettes whose surface luminance is under .3 count as dark; this flag lowers shading alphas
    // and changes several knob colors below.
    val dark = palette.surface.luminance() < .3f
    val raised = id in setOf("soft", "paper", "linen", "satin", "metal", "marble")
    // Linen, metal and marble are both raised and native, while clay gets a native knob without
    // the raised track shading.
    val nativePuck = id in setOf("metal", "marble", "linen", "clay")
    val cornerScale = appearance.cornerScale
    // Shapes are cached per material id and corner scale, and the radii are capped at 16 dp for
    // the track and 12 dp for the knob, half of their 32 dp and 24 dp heights, so neither rounds
    // past a pill.
    val trackShape = remember(id, cornerScale) { RoundedCornerShape(materialCornerRadius(16.dp, appearance).coerceAtMost(16.dp)) }
    val puckShape = remember(id, cornerScale) { RoundedCornerShape(materialCornerRadius(12.dp, appearance).coerceAtMost(12.dp)) }
    // Checking moves the knob 24 dp: with its 4 dp inset it spans 4 to 28 dp when off and 28 to 52
    // dp when on, leaving 4 dp at the right edge of the 56 dp track.
    val puckOffset by animateDpAsState(
        targetValue = if (checked) 24.dp else 0.dp,
        animationSpec = LocalMotion.current.fade(160),
        label = "settings-switch-position",
    )
    // Disabled switches draw at .42 alpha through the layer, and the empty semantics block removes
    // this node and everything beneath it from accessibility.
    Box(
        modifier = modifier.size(width = 56.dp, height = 32.dp).graphicsLayer { alpha = if (enabled) 1f else .42f }
            .clearAndSetSemantics {}
            .drawWithCache {
                // The outline, path and brushes are built once per cache pass and reused by every
                // draw until the size or a state read here changes.
                val outline = trackShape.createOutline(size, layoutDirection, this)
                val path = switchOutlinePath(outline)
                val trackFill = switchTrackFill(id, palette, checked, dark)
                val shadow = materialShadowColor(palette)
                onDrawBehind {
                    // Three stroked outlines 6, 4 and 2 dp wide at very low alpha overlap, so the
                    // glow is strongest nearest the edge; each stroke is centered on the outline,
                    // so half of it falls outside the box.
                    if (id == "neon" && appearance.shadows) repeat(3) { index ->
                        drawOutline(outline, color = palette.accent.copy(alpha = .018f), style = Stroke((3 - index).dp.toPx() * 2f))
                    }
                    drawOutline(outline, trackFill)
                    // Clipping to the track path keeps the rectangular shading and rules inside
                    // the rounded corners.
                    clipPath(path) {
                        if (raised) {
                            if (appearance.shadows) {
                                // Inner top shade and thin bottom highlight for raised materials.
                                drawRect(brush = Brush.verticalGradient(listOf(shadow.copy(alpha = if (dark) .18f else .12f), Color.Transparent)), size = Size(size.width, 3.dp.toPx()))
                                drawRect(Color.White.copy(alpha = if (dark) .10f else .16f), topLeft = Offset(0f, size.height - .65.dp.toPx()), size = Size(size.width, .65.dp.toPx()))
                            }
                        }
                        if (id == "paper") horizontalPaperRules(palette.text.copy(alpha = .035f))
                    }
                    // The border is inset half a dp so its 1 dp stroke lies inside the track; neon
                    // uses .86 alpha when checked and .54 when not, while outline always uses .52.
                    if (id == "outline" || id == "neon") drawOutline(
                        trackShape.concentricInsetOutline(size, .5.dp.toPx(), layoutDirection, this),
                        palette.accent.copy(alpha = if (id == "neon") if (checked) .86f else .54f else .52f),
                        style = Stroke(1.dp.toPx()),
                    )
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // Content that reads LocalNativeAppearance sees shadows turned off, but the knob's draw
        // lambdas below captured the outer appearance and still test its shadows flag.
        CompositionLocalProvider(LocalNativeAppearance provides appearance.copy(shadows = false)) {
        // The animated offset is read inside the placement lambda, so each animation frame only
        // re-places the knob.
        Box(
            modifier = Modifier.offset { IntOffset((4.dp + puckOffset).roundToPx(), 4.dp.roundToPx()) }
                .size(24.dp)
                .drawWithCache {
                    val outline = puckShape.createOutline(size, layoutDirection, this)
                    onDrawBehind {
                        // The canvas is shifted down 1 dp to draw a ring and a filled drop shade,
                        // and the finally block shifts it back so the later layers line up with
                        // the knob.
                        if (appearance.shadows && id !in setOf("glass", "frosted", "aurora")) { drawContext.transform.translate(0f, 1.dp.toPx()); try {
                            drawOutline(outline, materialShadowColor(palette).copy(alpha = if (raised) .13f else .08f), style = Stroke(1.5.dp.toPx()))
                            drawOutline(outline, materialShadowColor(palette).copy(alpha = if (raised) .12f else .06f))
                        } finally { drawContext.transform.translate(0f, -1.dp.toPx()) } }
                    }
                }
                .then(if (nativePuck) Modifier.materialSurface(puckShape, true) else Modifier)
                .clip(puckShape)
                // Knob fill, paper rules and top highlight are drawn inside the clipped knob.
                .drawWithCache {
                    val puckFill = switchPuckFill(id, palette, checked, dark)
                    onDrawWithContent {
                        // Native pucks take their fill from materialSurface.
                        if (!nativePuck) drawRect(puckFill)
                        drawContent()
                        // Paper rules and the 2 dp top highlight are drawn after the content so
                        // they sit on top of any material surface.
                        if (id == "paper") horizontalPaperRules(palette.text.copy(alpha = .035f))
                        if (raised && appearance.shadows) drawRect(Brush.verticalGradient(listOf(Color.White.copy(alpha = if (dark) .24f else .38f), Color.Transparent)), size = Size(size.width, 2.dp.toPx()))
                    }
                },
        )
        }
    }
}

/**
 * Converts the track outline into a Path for clipPath; a generic outline already carries its own
 * path, which is reused as is.
 */
private fun switchOutlinePath(outline: Outline): Path = when (outline) {
    is Outline.Rounded -> Path().apply { addRoundRect(outline.roundRect) }
    is Outline.Rectangle -> Path().apply { addRect(outline.rect) }
    is Outline.Generic -> outline.path
}

/** Thin horizontal lines every 11dp, starting 5dp from the top. */
private fun DrawScope.horizontalPaperRules(color: Color) {
    // On the 32 dp track the loop draws lines at 5, 16 and 27 dp; on the 24 dp knob only at 5 and
    // 16 dp.
    var y = 5.dp.toPx()
    while (y < size.height) {
        drawLine(color, Offset(0f, y), Offset(size.width, y), .5.dp.toPx())
        y += 11.dp.toPx()
    }
}

/**
 * With a middle color the stops are ordered start, end, middle, so the third argument ends the
 * gradient; this linearGradient call runs from the top-left corner toward the bottom-right.
 */
private fun trackGradient(start: Color, end: Color, middle: Color? = null): Brush = if (middle == null) Brush.linearGradient(listOf(start, end)) else Brush.linearGradient(listOf(start, end, middle))

private fun switchTrackFill(id: String, palette: SunnyPalette, on: Boolean, dark: Boolean): Brush {
    // base is the first color of the material's stops and off mixes surface with text at .16; most
    // branches pass the same color twice for a flat fill.
    val stops = materialStops(id, palette); val base = stops.first(); val off = mixSrgb(palette.surface, palette.text, .16f); val onColor = palette.accent
    // Ids not listed fall to the last branch, which uses the accent when checked and off
    // otherwise.
    return when (id) {
        "cutout" -> if (on) trackGradient(mixSrgb(palette.surface, onColor, .84f), mixSrgb(palette.surface, onColor, .84f)) else trackGradient(off, off)
        "aurora" -> trackGradient(
            mixSrgb(palette.surface, palette.accent, if (on) .72f else .20f),
            mixSrgb(palette.surface, palette.accent2, if (on) .48f else .12f),
            mixSrgb(palette.surface, palette.accent3, if (on) .62f else .18f),
        )
        "duotone" -> trackGradient(if (on) palette.accent else mixSrgb(palette.raised, palette.accent, .19f), mixSrgb(if (on) palette.accent else palette.raised, palette.accent2, if (on) .4f else .1f))
        "outline" -> if (on) trackGradient(mixSrgb(palette.surface, palette.accent, .13f), mixSrgb(palette.surface, palette.accent, .13f)) else trackGradient(Color.Transparent, Color.Transparent)
        "neon" -> if (on) trackGradient(mixSrgb(Color(0xFF192333), palette.accent, .18f), mixSrgb(Color(0xFF192333), palette.accent, .18f)) else trackGradient(Color(0xFF202B3D), Color(0xFF202B3D))
        "marble" -> { val c = mixSrgb(base, if (on) onColor else palette.text, if (on) .55f else .12f); trackGradient(c, c) }
        "mesh" -> if (on) trackGradient(palette.accent, palette.accent2, palette.accent3) else trackGradient(palette.raised, palette.raised)
        "clay" -> { val c = mixSrgb(base, if (on) onColor else palette.text, if (on) .60f else .17f); trackGradient(c, c) }
        "satin" -> trackGradient(if (on) mixSrgb(palette.accent, palette.surface, .17f) else palette.raised, mixSrgb(if (on) palette.accent else palette.surface, Color.White, if (on) .30f else .03f), if (on) mixSrgb(palette.accent, palette.surface, .12f) else off)
        "metal" -> trackGradient(if (on) mixSrgb(base, palette.accent, .70f) else mixSrgb(base, Color.Black, .18f), if (on) mixSrgb(base, palette.accent, .58f) else base)
        "linen" -> trackGradient(if (on) mixSrgb(base, palette.accent, .65f) else mixSrgb(base, palette.text, .16f), if (on) mixSrgb(base, palette.accent, .62f) else mixSrgb(base, palette.text, .12f))
        "paper" -> trackGradient(if (on) mixSrgb(base, palette.accent, .67f) else mixSrgb(base, palette.text, .12f), if (on) mixSrgb(base, palette.accent, .62f) else mixSrgb(base, palette.text, .08f))
        "frosted" -> trackGradient(mixSrgb(palette.surface, if (on) palette.accent else palette.text, if (on) .62f else .15f), mixSrgb(palette.surface, if (on) palette.accent else palette.text, if (on) .56f else .12f))
        "glass" -> trackGradient(if (on) palette.accent.copy(alpha = .66f) else palette.text.copy(alpha = .09f), if (on) mixSrgb(palette.surface, palette.accent, .42f) else palette.surface.copy(alpha = .58f))
        "soft" -> trackGradient(if (on) mixSrgb(base, palette.accent, .68f) else mixSrgb(base, palette.text, .13f), if (on) mixSrgb(base, palette.accent, .50f) else base)
        else -> trackGradient(if (on) onColor else off, if (on) onColor else off)
    }
}

private fun switchPuckFill(id: String, palette: SunnyPalette, on: Boolean, dark: Boolean): Brush {
    // On dark palettes the satin knob's white stops use the surface color instead.
    val white = if (dark) palette.surface else Color.White
    val base = materialStops(id, palette).first()
    // Any other id, including the native-puck materials, gets a flat surface fill; for native
    // pucks the composable does not draw this brush.
    val colors = when (id) {
        "aurora" -> listOf(mixSrgb(palette.surface, Color.White, .70f), mixSrgb(palette.surface, Color.White, .70f))
        "outline" -> List(2) { if (on) palette.accent else mixSrgb(palette.surface, palette.text, .30f) }
        "neon" -> if (on) listOf(mixSrgb(palette.accent, Color.White, .35f), mixSrgb(palette.accent, Color.White, .35f)) else listOf(Color(0xFF75849A), Color(0xFF75849A))
        "clear" -> List(2) { Color.White }
        "satin" -> listOf(white, mixSrgb(palette.surface, Color.White, .30f), white)
        "frosted" -> listOf(mixSrgb(palette.surface, Color.White, .72f), mixSrgb(palette.surface, Color.White, .72f))
        "glass" -> listOf(Color.White.copy(alpha = if (dark) .62f else .85f), palette.surface.copy(alpha = .72f))
        "soft" -> listOf(mixSrgb(base, Color.White, if (dark) .10f else .28f), base)
        "paper" -> listOf(if (dark) Color(0xFFD8CFBC) else Color(0xFFFFFAF0), if (dark) Color(0xFFD8CFBC) else Color(0xFFFFFAF0))
        else -> listOf(palette.surface, palette.surface)
    }
    // Two equal colors give a solid fill, while satin's three stops put a lighter band between its
    // ends along the diagonal.
    return Brush.linearGradient(colors)
}

package io.github.dalranor.sunnytv.feature.ui

import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/** A rounded rectangle of [radius] set [inset] inside the bounds on every side. */
internal data class InsetPanelShape(val radius: Dp, val inset: Dp) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline =
        with(density) {
            val edge = inset.toPx().coerceAtMost(size.minDimension / 2f)
            Outline.Rounded(
                RoundRect(edge, edge, size.width - edge, size.height - edge, CornerRadius(radius.toPx())),
            )
        }
}

/**
 * This shape's outline moved [inset] pixels inwards on every side, its corner radii shrunk by the
 * same amount so the two curves stay concentric. A path outline is returned as it is.
 */
fun Shape.concentricInsetOutline(size: Size, inset: Float, layoutDirection: LayoutDirection, density: Density): Outline {
    fun CornerRadius.shrunk() = CornerRadius((x - inset).coerceAtLeast(0f), (y - inset).coerceAtLeast(0f))
    return when (val outline = createOutline(size, layoutDirection, density)) {
        is Outline.Rectangle -> Outline.Rectangle(outline.rect.deflate(inset))
        is Outline.Rounded -> with(outline.roundRect) {
            Outline.Rounded(
                RoundRect(
                    left + inset, top + inset, right - inset, bottom - inset,
                    topLeftCornerRadius.shrunk(), topRightCornerRadius.shrunk(),
                    bottomRightCornerRadius.shrunk(), bottomLeftCornerRadius.shrunk(),
                ),
            )
        }
        is Outline.Generic -> outline
    }
}

/**
 * The shadow under a material surface: a soft fall-off below it ([depth]) and, for cut-out paper,
 * a crisp copy of the shape offset down and right ([cutout]).
 */
fun Modifier.materialDropShadow(shape: Shape, depth: Boolean, cutout: Boolean, color: Color): Modifier =
    if (!depth && !cutout) this else drawBehind {
        val outline = shape.createOutline(size, layoutDirection, this)
        if (depth) for (step in 1..3) {
            translate(0f, step.dp.toPx()) { drawOutline(outline, color.copy(alpha = .07f)) }
        }
        if (cutout) translate(3.dp.toPx(), 3.dp.toPx()) { drawOutline(outline, color.copy(alpha = .30f)) }
    }

/** The soft shadow under a focused flat tile; nothing when disabled. */
fun Modifier.softFocusShadow(shape: Shape, enabled: Boolean): Modifier =
    materialDropShadow(shape, depth = enabled, cutout = false, color = Color.Black)

/** The bright rim of a glass surface: strongest at the top-left, fading across. */
fun Modifier.navigationGlassHighlight(shape: Shape): Modifier = drawWithContent {
    drawContent()
    val stroke = 1.dp.toPx()
    drawOutline(
        shape.concentricInsetOutline(size, stroke / 2f, layoutDirection, this),
        Brush.linearGradient(
            listOf(Color.White.copy(alpha = .42f), Color.White.copy(alpha = .06f), Color.White.copy(alpha = .20f)),
            start = Offset.Zero,
            end = Offset(size.width, size.height),
        ),
        style = Stroke(stroke),
    )
}

/**
 * Clear glass over [backdrop]: the captured content under this node, lightly softened, under a
 * surface tint at the material's glass opacity and a bright rim. Backdrops that hand over whole
 * frames (TV capture, or Android before 12) draw through their legacy paths.
 */
@Composable
fun Modifier.liquidGlass(backdrop: GlassBackdrop, shape: Shape, radius: Dp, material: String): Modifier {
    val opacity = LocalNativeAppearance.current.glassOpacity
    if (backdrop.directContent) return legacyTvLiquidGlass(backdrop, shape, radius, material) { opacity }
    if (Build.VERSION.SDK_INT < 31) return legacyLiquidGlass(backdrop, shape, radius, material) { opacity }
    val p = LocalSunnyPalette.current
    val sample = rememberGraphicsLayer()
    var coordinates by remember { mutableStateOf<LayoutCoordinates?>(null, neverEqualPolicy()) }
    return clip(shape)
        .onGloballyPositioned { coordinates = it }
        .drawWithCache {
            val blur = 6.dp.toPx()
            sample.renderEffect = RenderEffect.createBlurEffect(blur, blur, Shader.TileMode.CLAMP).asComposeRenderEffect()
            onDrawWithContent {
                drawRect(p.background)
                val source = backdrop.coordinates
                val local = coordinates
                if (backdrop.ready && source != null && local != null && source.isAttached && local.isAttached) {
                    val offset = local.positionOnScreen() - source.positionOnScreen()
                    sample.record { translate(-offset.x, -offset.y) { drawLayer(backdrop.layer) } }
                    drawLayer(sample)
                }
                drawRect(p.surface.copy(alpha = opacity))
                drawContent()
            }
        }
        .navigationGlassHighlight(shape)
}

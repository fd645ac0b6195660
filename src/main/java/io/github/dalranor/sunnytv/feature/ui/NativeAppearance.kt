/*
 * Maps the selected material id and appearance settings onto Compose modifiers that paint panels,
 * choice panels and controls. materialSurface is the main entry. Frosted and aurora, and flat
 * glass, go through glassControlSurface. Every other material gets a drop shadow, an optional neon
 * glow, a gradient built from materialStops, and per-material texture strokes.
 * nonLiquidGlassSurface has three paths: with no backdrop it draws a tint only; below API 31, or
 * for direct-content backdrops, it paints a captured legacy frame; otherwise it records a blurred
 * crop of the backdrop's live layer. Direct-content backdrops count their users in tvConsumers,
 * and each change is signalled on their updates channel.
 */
package io.github.dalranor.sunnytv.feature.ui

import android.graphics.Bitmap
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import io.github.dalranor.sunnytv.core.model.AppearanceColor
import io.github.dalranor.sunnytv.core.model.MonoColor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * material is a plain id compared against string literals below; cornerScale multiplies every
 * corner radius; glassOpacity is the alpha of the surface tint laid over glass and frosted fills.
 */
data class NativeAppearance(
    val material: String = "clear",
    val cornerScale: Float = 1f,
    val shadows: Boolean = true,
    val glassOpacity: Float = .04f,
)

/**
 * Static locals: changing a provided value recomposes the whole subtree below the provider, not
 * only the readers.
 */
val LocalNativeAppearance = staticCompositionLocalOf { NativeAppearance() }
/**
 * When true, glassControlSurface returns the modifier unchanged.
 */
val LocalGlassControls = staticCompositionLocalOf { false }
val LocalChoiceControls = staticCompositionLocalOf { false }

/**
 * Draws a 22dp circle. A multicolour swatch uses a sweep gradient of three colours with the first
 * repeated at the end, so the seam at 360° matches. Otherwise both stops are the same colour,
 * which gives a solid fill. The border width is 0dp unless bordered.
 */
@Composable
fun AppearanceSwatch(color: AppearanceColor, dark: Boolean, bordered: Boolean) {
    val colors = if (dark) listOf(color.dark, color.dark2, color.dark3) else listOf(color.light, color.light2, color.light3)
    val brush = if (color.multi) Brush.sweepGradient(colors.map { Color(it) } + Color(colors.first()))
    else Brush.linearGradient(List(2) { Color(colors.first()) })
    Box(Modifier.size(22.dp).background(brush, CircleShape).border(if (bordered) 2.dp else 0.dp, SunnyColors.text, CircleShape))
}

/**
 * Only these two materials get the 1dp rim stroke at the end of materialSurface's draw.
 */
fun materialHasDecorativeBorder(material: String) = material in setOf("outline", "neon")

/**
 * Paper and cutout become square at a cornerScale of .42 or less. With an 18dp radius: paper at
 * .40 gives 0dp, paper at .50 gives 9dp, and any other material at .40 gives 7.2dp.
 */
fun materialCornerRadius(radius: Dp, appearance: NativeAppearance): Dp =
    if (appearance.material in setOf("paper", "cutout") && appearance.cornerScale <= .42f) 0.dp
    else radius * appearance.cornerScale

/**
 * Keyed on the scaled radius, so the same shape instance is returned until the radius or
 * appearance changes it.
 */
@Composable
fun sunnyShape(radius: Dp): RoundedCornerShape {
    val a = LocalNativeAppearance.current
    val scaled = materialCornerRadius(radius, a)
    return remember(scaled) { RoundedCornerShape(scaled) }
}

/**
 * Same rule as materialCornerRadius; sunnyPanel and sunnyInsetShape size their corners through it.
 */
fun panelRadius(radius: Dp, appearance: NativeAppearance): Dp = materialCornerRadius(radius, appearance)

fun materialShadowColor(p: SunnyPalette): Color =
    // A near-black tint derived from the accent keeps shadows dark in both themes.
    mixSrgb(p.accent, Color.Black, 0.62f)

/**
 * Converts to HSV through MonoColor and raises saturation by 10%, capped at 1, keeping hue and
 * value; a saturation of .95 becomes 1.0. The mask turns the signed ARGB Int into an unsigned
 * 32-bit Long.
 */
fun boostedMaterialColor(color: Color): Color {
    val hsv = MonoColor.toHsv(color.toArgb().toLong() and 0xffffffffL)
    return Color(MonoColor.hsv(hsv[0], (hsv[1] * 1.1f).coerceAtMost(1f), hsv[2]))
}

/**
 * Rebuilt only when the scaled radius or the inset changes.
 */
@Composable
fun sunnyInsetShape(radius: Dp, inset: Dp): Shape {
    val a = LocalNativeAppearance.current
    val r = panelRadius(radius, a)
    return remember(r, inset) { InsetPanelShape(r, inset) }
}

/**
 * Returns the gradient stops for a material. Linen, metal, clay, paper, marble and neon use fixed
 * colours; aurora, soft, satin and duotone mix the surface with the accents. Unknown ids,
 * including mesh and cutout, get a flat surface pair. The stop count varies by material, but satin
 * always returns five, which materialSurface indexes directly.
 */
fun materialStops(id: String, p: SunnyPalette): List<Color> {
    // A surface with luminance under 0.3 counts as dark; auroraTintStops, auroraWash and
    // materialSurface use the same test.
    val dark = p.surface.luminance() < 0.3f
    // highlight is used only by frosted and glass, and shadow only as satin's last stop.
    val highlight = mixSrgb(p.surface, Color.White, if (dark) 0.08f else 0.70f)
    val shadow = mixSrgb(p.surface, Color.Black, if (dark) 0.20f else 0.09f)
    val result = when (id) {
        "linen" -> if (dark) listOf(Color(0xFF34392F), Color(0xFF252A23)) else listOf(Color(0xFFEEEBE5), Color(0xFFE2DFD8))
        "metal" -> if (dark) listOf(Color(0xFF4C5F71), Color(0xFF303E4B), Color(0xFF1F2B37)) else listOf(Color(0xFFDDE2E5), Color(0xFFC8CFD4), Color(0xFFC2CBD1), Color(0xFFD8DFE3))
        "aurora" -> if (dark) listOf(mixSrgb(p.surface, p.accent, 0.25f), mixSrgb(p.surface, p.accent2, 0.12f), mixSrgb(p.surface, p.accent3, 0.27f))
        else listOf(mixSrgb(p.surface, p.accent, .0605f), if (p.multicolor) mixSrgb(p.surface, p.accent2, .025f) else p.surface, mixSrgb(p.surface, p.accent3, .0715f))
        "clay" -> if (dark) listOf(Color(0xFF49382D), Color(0xFF342922)) else listOf(Color(0xFFE9DFD3), Color(0xFFDACEC0))
        "paper" -> if (dark) listOf(Color(0xFF3B3428), Color(0xFF2A261F)) else listOf(Color(0xFFF6F2E9), Color(0xFFECE6DB))
        "soft" -> listOf(mixSrgb(p.surface, if (dark) Color.White else p.accent, if (dark) .085f else .025f), p.surface, mixSrgb(p.surface, Color.Black, if (dark) .18f else .035f))
        "satin" -> if (!dark) listOf(
            mixSrgb(p.surface, p.accent, .0605f),
            mixSrgb(p.surface, if (p.multicolor) p.accent2 else p.accent, .0275f),
            mixSrgb(p.surface, Color.White, .20f),
            if (p.multicolor) mixSrgb(p.surface, p.accent3, .055f) else p.surface,
            shadow,
        ) else listOf(
            mixSrgb(p.surface, p.accent, .16f),
            mixSrgb(p.surface, p.accent2, .07f),
            mixSrgb(p.surface, Color.White, .22f),
            mixSrgb(p.surface, p.accent3, .13f),
            shadow,
        )
        "duotone" -> if (!dark) {
            // Without multicolour, light duotone is two strengths of the primary accent; dark
            // duotone always uses all three accents.
            if (p.multicolor) listOf(mixSrgb(p.surface, p.accent, .198f), mixSrgb(p.surface, p.accent2, .10f), mixSrgb(p.surface, p.accent3, .15f))
            else listOf(mixSrgb(p.surface, p.accent, .198f), mixSrgb(p.surface, p.accent, .0495f))
        } else listOf(mixSrgb(p.surface, p.accent, .32f), mixSrgb(p.surface, p.accent2, .15f), mixSrgb(p.surface, p.accent3, .24f))
        "marble" -> if (dark) listOf(Color(0xFF313D43), Color(0xFF1B242B)) else listOf(Color(0xFFF7F8F7), Color(0xFFE8ECEC))
        "frosted" -> listOf(highlight, p.surface)
        "glass" -> listOf(highlight, p.surface)
        "neon" -> listOf(Color(0xFF171D28), Color(0xFF141A24))
        else -> listOf(p.surface, p.surface)
    }
    // Only accent-mixed gradients get the saturation boost before the contrast pass.
    val variableGradient = id == "aurora" || id == "duotone" || id == "satin"
    return result.map { color ->
        var base = if (variableGradient) boostedMaterialColor(color) else color
        // Pull the stop toward the surface while text contrast stays below 4.7:1.
        repeat(8) {
            val ratio = (maxOf(p.text.luminance(), base.luminance()) + 0.05f) / (minOf(p.text.luminance(), base.luminance()) + 0.05f)
            base = if (ratio < 4.7f) mixSrgb(base, p.surface, 0.25f) else base
        }
        base
    }
}

/**
 * Only glass, frosted and aurora get a glass face; every other material returns the modifier
 * untouched.
 */
@Composable
fun Modifier.glassButtonFace(shape: Shape, raised: Boolean = false): Modifier =
    when (LocalNativeAppearance.current.material) {
        "glass", "frosted", "aurora" -> glassControlSurface(shape, outlined = false, raised = raised)
        else -> this
    }

/**
 * Returns the modifier unchanged when LocalGlassControls is true. Glass material uses liquidGlass
 * over the first backdrop found, or a tinted highlight when there is none. Other materials go to
 * nonLiquidGlassSurface.
 */
@Composable
private fun Modifier.glassControlSurface(shape: Shape, outlined: Boolean, raised: Boolean): Modifier {
    val p = LocalSunnyPalette.current
    val appearance = LocalNativeAppearance.current
    if (LocalGlassControls.current) return this
    val fallbackScene = LocalGlassButtonScene.current
    return if (appearance.material == "glass") {
        // Glass looks at the button scene first (artwork, then fallback) and only then at
        // LocalGlassBackdrop. The non-glass branch below uses the reverse order.
        val backdrop = fallbackScene?.artwork ?: fallbackScene?.fallback ?: LocalGlassBackdrop.current
        if (backdrop != null) {
            liquidGlass(backdrop, shape, 0.dp, "glass")
        } else {
            // Highlight plus a tint drawn from the shape's own outline, so the fill
            // stays inside the silhouette.
            navigationGlassHighlight(shape).drawWithCache {
                val outline = shape.createOutline(size, layoutDirection, this)
                onDrawBehind { drawOutline(outline, p.surface.copy(alpha = appearance.glassOpacity)) }
            }
        }
    } else {
        val backdrop = LocalGlassBackdrop.current ?: fallbackScene?.artwork ?: fallbackScene?.fallback
        nonLiquidGlassSurface(backdrop, shape)
    }
}

/**
 * Always returns three tints, one per accent, with alphas chosen by theme; auroraWash relies on
 * indexes 0 and 2.
 */
fun auroraTintStops(p: SunnyPalette): List<Color> {
    val dark = p.surface.luminance() < 0.3f
    val alphas = if (dark) listOf(.23f, .14f, .24f) else listOf(.11f, .055f, .105f)
    return listOf(p.accent, p.accent2, p.accent3).mapIndexed { i, c ->
        boostedMaterialColor(c).copy(alpha = alphas[i])
    }
}

/**
 * Builds a diagonal gradient of the tints, plus two radial glows near opposite corners. For a
 * 400×200 area the leading glow is centred at (32, 24) with radius 328. The diameter is clamped to
 * at least 1, so a zero-size layout still gets positive radii.
 */
private fun auroraWash(p: SunnyPalette, size: Size): AuroraWash {
    val tints = auroraTintStops(p)
    val dark = p.surface.luminance() < 0.3f
    val diameter = size.maxDimension.coerceAtLeast(1f)
    val gradient = Brush.linearGradient(tints, Offset.Zero, Offset(size.width, size.height * .80f))
    val leading = Brush.radialGradient(
        colors = listOf(tints[0].copy(alpha = if (dark) .15f else .065f), Color.Transparent),
        center = Offset(size.width * .08f, size.height * .12f),
        radius = diameter * .82f,
    )
    val trailing = Brush.radialGradient(
        colors = listOf(tints[2].copy(alpha = if (dark) .13f else .055f), Color.Transparent),
        center = Offset(size.width * .94f, size.height * .86f),
        radius = diameter * .76f,
    )
    return AuroraWash(gradient, leading, trailing)
}

/**
 * A null wash draws nothing; otherwise the gradient goes down first, then the two glows over it.
 */
private fun DrawScope.drawAuroraWash(wash: AuroraWash?) {
    if (wash == null) return
    drawRect(wash.gradient)
    drawRect(wash.leading)
    drawRect(wash.trailing)
}

/**
 * Draws an accent-gradient glow outside the shape's outline as 12 stacked strokes. Widths run from
 * 6dp down to 0.5dp. Each stroke is twice its width wide because strokes are centred on the path
 * and the inner half is clipped away. Target alpha follows peak·exp(−w²/8.82): unfocused, about
 * .0039 at 6dp and about .224 at 0.5dp.
 */
fun Modifier.neonMaterialGlow(
    shape: Shape,
    enabled: Boolean,
    p: SunnyPalette,
    focused: Boolean,
): Modifier {
    if (!enabled) return this
    return drawWithCache {
        val outline = shape.createOutline(size, layoutDirection, this)
        val outlinePath = when (outline) {
            is Outline.Generic -> outline.path
            is Outline.Rectangle -> Path().apply { addRect(outline.rect) }
            is Outline.Rounded -> Path().apply { addRoundRect(outline.roundRect) }
        }
        val brush = Brush.linearGradient(listOf(p.accent, p.accent2, p.accent3), Offset.Zero, Offset(size.width, size.height))
        val steps = 12
        var previous = 0f
        val bands = List(steps) { index ->
            val width = 6f * (steps - index) / steps
            val peak = if (focused) .29f else .23f
            val alpha = peak * exp(-width * width / 8.819999f)
            // Strokes are stacked from widest to narrowest; solve each band so the
            // accumulated coverage follows the Gaussian profile.
            val band = (alpha - previous) / (1f - previous)
            previous = alpha
            band.coerceIn(0f, 1f) to Stroke(width.dp.toPx() * 2f, join = StrokeJoin.Round)
        }
        onDrawBehind {
            // Clip out the silhouette so the glow only shows outside the shape.
            clipPath(outlinePath, ClipOp.Difference) {
                bands.forEach { (alpha, stroke) -> drawPath(outlinePath, brush, alpha, stroke) }
            }
        }
    }
}

/**
 * Watches the backdrop's legacy frame and its attached size, and downscales the clear bitmap by
 * the blur size on Dispatchers.Default. collectLatest cancels a scale still running when a newer
 * frame arrives. The state resets to null for a new backdrop, and is null whenever the frame or
 * size is missing. Example: 28dp at density 2 is 56px, so a 1920×1080 frame becomes 34×19.
 */
@Composable
private fun rememberLegacyFrostedFrame(backdrop: GlassBackdrop, aurora: Boolean): State<Bitmap?> {
    val blurPixels = with(LocalDensity.current) { (if (aurora) 18 else 28).dp.toPx() }
    val result = remember(backdrop) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(backdrop, blurPixels) {
        snapshotFlow {
            // The size only gates the work and triggers a rerun; the output size comes from the
            // bitmap.
            backdrop.legacyFrame to backdrop.coordinates?.takeIf { it.isAttached }?.size
        }.collectLatest { (frame, size) ->
            val clear = frame?.clear
            result.value = if (clear == null || size == null) null else withContext(Dispatchers.Default) {
                // Shrinking by the blur radius lets the filtered upscale on draw soften the frame.
                val step = blurPixels.coerceAtLeast(1f)
                Bitmap.createScaledBitmap(
                    clear,
                    (clear.width / step).roundToInt().coerceAtLeast(1),
                    (clear.height / step).roundToInt().coerceAtLeast(1),
                    true,
                )
            }
        }
    }
    return result
}

/**
 * Frosted fill behind a panel. The tint, aurora wash and content are always drawn last, over
 * whichever backdrop path applies. Both backdrop paths place the backdrop by comparing this
 * element's coordinates with the backdrop's.
 */
@Composable
fun Modifier.nonLiquidGlassSurface(backdrop: GlassBackdrop?, shape: Shape): Modifier {
    val appearance = LocalNativeAppearance.current
    val p = LocalSunnyPalette.current
    val tint = appearance.material == "aurora"
    // With no backdrop, only the translucent surface tint and the optional aurora wash are drawn
    // behind the content.
    if (backdrop == null) return clip(shape).drawWithCache {
        val wash = if (tint) auroraWash(p, size) else null
        onDrawBehind {
            drawRect(p.surface.copy(alpha = appearance.glassOpacity))
            drawAuroraWash(wash)
        }
    }
    // neverEqualPolicy makes every positioning callback count as a change, even when the same
    // coordinates object comes back. Draw reads this state, so moving the panel redraws it.
    var layoutCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null, neverEqualPolicy()) }
    // Before Android 12, or when the backdrop draws its content directly, paint the
    // captured legacy frame instead of blurring a live layer.
    val legacy = Build.VERSION.SDK_INT < 31 || backdrop.directContent
    if (legacy) {
        val bitmap = rememberLegacyFrostedFrame(backdrop, tint)
        // While this panel uses a direct-content backdrop, it adds one to tvConsumers and signals
        // updates; dispose undoes that, with the count held at zero or more.
        DisposableEffect(backdrop) {
            if (backdrop.directContent) {
                backdrop.tvConsumers += 1
                backdrop.updates.trySend(Unit)
            }
            onDispose {
                if (backdrop.directContent) {
                    backdrop.tvConsumers = (backdrop.tvConsumers - 1).coerceAtLeast(0)
                    backdrop.updates.trySend(Unit)
                }
            }
        }
        // Draw order is opaque background, backdrop frame, surface tint, aurora wash, content.
        return clip(shape).onGloballyPositioned { layoutCoordinates = it }.drawWithCache {
            val wash = if (tint) auroraWash(p, size) else null
            onDrawWithContent {
                val source = backdrop.coordinates
                val destination = layoutCoordinates
                val frosted = backdrop.legacyFrame
                // Opaque background underneath, acting as a matte while no frame is available.
                drawRect(p.background)
                if (frosted != null && source != null && source.isAttached && destination != null && destination.isAttached) {
                    // Example: with the panel at screen (300, 200) and the backdrop at (0, 0), the
                    // frame is shifted by (−300, −200), so the pixels under the panel show
                    // through.
                    val offset = destination.positionOnScreen() - source.positionOnScreen()
                    // A direct-content source without a separate frost tier uses the
                    // locally softened frame.
                    val image = if (backdrop.directContent && frosted.clear == frosted.frost) {
                        bitmap.value
                    } else frosted.frost
                    if (image != null) {
                        translate(-offset.x, -offset.y) {
                            // Medium filtering smooths the upscaled sample.
                            drawImage(image.asImageBitmap(), dstSize = source.size, filterQuality = FilterQuality.Medium)
                        }
                    }
                }
                drawRect(p.surface.copy(alpha = appearance.glassOpacity))
                drawAuroraWash(wash)
                drawContent()
            }
        }
    }
    val graphicsLayer = rememberGraphicsLayer()
    // Holds the geometry of the last crop recorded into graphicsLayer, so an unchanged crop is not
    // recorded again.
    val crops = remember(backdrop, graphicsLayer) { GlassCropCache() }
    val effect = remember { FrostEffectCache() }
    return clip(shape)
        .onGloballyPositioned { layoutCoordinates = it }
        .drawWithCache {
            val wash = if (tint) auroraWash(p, size) else null
            // The halo widens the crop past the panel, so the blur near the edges samples real
            // backdrop pixels instead of clamped edge pixels; the shape clip trims the halo away.
            val halo = (if (tint) 32 else 40).dp.toPx()
            // The captured crop is bounded to 1536px on its longer edge.
            val sourceScale = min(1f, 1536f / (size.maxDimension + 2 * halo).coerceAtLeast(1f))
            val radius = (if (tint) 18 else 28).dp.toPx() * sourceScale
            // The blur RenderEffect is rebuilt only when the scaled radius changes.
            if (effect.effect == null || effect.radius != radius) {
                effect.effect = RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP).asComposeRenderEffect()
                effect.radius = radius
            }
            graphicsLayer.renderEffect = effect.effect
            onDrawWithContent {
                val coordinates = backdrop.coordinates
                val local = layoutCoordinates
                if (backdrop.ready && coordinates != null && local != null && coordinates.isAttached && local.isAttached) {
                    // In the same root, localPositionOf gives the panel's offset in backdrop
                    // space. Across roots the code falls back to screen positions, and only then
                    // puts captureRevision into the geometry, so only those crops re-record when
                    // the revision changes.
                    val sameRoot = coordinates.findRootCoordinates() === local.findRootCoordinates()
                    val offset = if (sameRoot) {
                        coordinates.localPositionOf(local, Offset.Zero)
                    } else {
                        local.positionOnScreen() - coordinates.positionOnScreen()
                    }
                    val geometry = GlassCropGeometry(
                        IntSize(
                            ((size.width + 2 * halo) * sourceScale).roundToInt().coerceIn(1, 1536),
                            ((size.height + 2 * halo) * sourceScale).roundToInt().coerceIn(1, 1536),
                        ),
                        offset,
                        p.background,
                        if (sameRoot) 0 else backdrop.captureRevision,
                        sourceScale,
                    )
                    if (crops.geometry != geometry) {
                        // Record the backdrop crop, including the blur halo, at the reduced scale.
                        graphicsLayer.record(geometry.size) {
                            drawRect(geometry.background)
                            scale(sourceScale, sourceScale, pivot = Offset.Zero) {
                                translate(halo - offset.x, halo - offset.y) {
                                    drawLayer(backdrop.layer)
                                }
                            }
                        }
                        crops.geometry = geometry
                    }
                    // Undoes the recording transform: back by the halo, up by 1/sourceScale, so
                    // the blurred crop lines up with the panel.
                    translate(-halo, -halo) {
                        scale(1f / sourceScale, 1f / sourceScale, pivot = Offset.Zero) {
                            drawLayer(graphicsLayer)
                        }
                    }
                } else {
                    // Until the backdrop is ready and both coordinates are attached, an opaque
                    // background stands in.
                    drawRect(p.background)
                }
                drawRect(p.surface.copy(alpha = appearance.glassOpacity))
                drawAuroraWash(wash)
                drawContent()
            }
        }
}

@Composable
fun Modifier.materialSurface(
    shape: Shape,
    flat: Boolean = false,
    pressed: Boolean = false,
    reversed: Boolean = false,
    focused: Boolean = false,
): Modifier {
    val appearance = LocalNativeAppearance.current
    val p = LocalSunnyPalette.current
    val material = appearance.material
    // && binds tighter than ||, so this reads (flat and glass) or frosted or aurora; raised glass
    // panels continue to the material path below.
    if (flat && material == "glass" || material in setOf("frosted", "aurora")) {
        return glassControlSurface(shape, outlined = reversed, raised = focused)
    }
    // Glass and reversed surfaces never get the depth shadow; cutout asks for its own shadow
    // style.
    val depthShadow = appearance.shadows && !reversed && material != "glass"
    val cutoutShadow = material == "cutout"
    return this
        .materialDropShadow(shape, depthShadow, cutoutShadow, materialShadowColor(p))
        .neonMaterialGlow(shape, enabled = material == "neon" && appearance.shadows && !reversed, p = p, focused = focused)
        .clip(shape)
        .drawWithCache {
        val dark = p.surface.luminance() < .3f
        val baseStops = materialStops(material, p)
        // Only soft flips its stop order when reversed.
        val stops = if (material == "soft" && reversed) baseStops.reversed() else baseStops
        // Satin places its five stops at fixed positions; metal's gradient runs nearly vertical
        // and soft's tilts slightly.
        val base = when (material) {
            "satin" -> Brush.linearGradient(
                0f to stops[0],
                .27f to stops[1],
                .46f to stops[2],
                .72f to stops[3],
                1f to stops[4],
                start = Offset.Zero,
                end = Offset(size.width * .75f, size.height),
            )
            "metal" -> Brush.linearGradient(stops, start = Offset.Zero, end = Offset(size.width * .12f, size.height))
            "soft" -> Brush.linearGradient(stops, start = Offset.Zero, end = Offset(size.width * .35f, size.height))
            else -> Brush.linearGradient(stops, start = Offset.Zero, end = Offset(size.width, size.height * .65f))
        }
        // The rim outline is inset 0.6dp, so strokes on it sit inside the clip.
        val rim = shape.concentricInsetOutline(size, .6.dp.toPx(), layoutDirection, this)
        val highlight = Color.White.copy(alpha = if (dark) .13f else .80f)
        // Only these five materials fetch cached texture paths, and the draw branches still check
        // for null.
        val texture = if (material in setOf("linen", "metal", "paper", "clay", "marble")) {
            MaterialGeometryCache.get(material, size, density)
        } else null
        // Flat or pressed surfaces draw texture strokes at 80% of their alpha.
        val softDepth = if (!flat && !pressed) 1f else .8f
        val brushedMetal = Brush.linearGradient(
            0f to Color.Transparent,
            .16f to Color.Transparent,
            .43f to Color.White.copy(alpha = if (dark) .14f else .26f),
            .72f to Color.White.copy(alpha = if (dark) .025f else .055f),
            1f to Color.Transparent,
            start = Offset.Zero,
            end = Offset(size.width, size.height * .15f),
        )
        // The three radial accents are drawn only for mesh. mesh has no entry in materialStops, so
        // its base is the flat surface pair and these gradients give it its colour.
        val meshA = Brush.radialGradient(
            listOf(p.accent.copy(alpha = if (dark) .25f else .15f), Color.Transparent),
            center = Offset.Zero,
            radius = size.maxDimension * .95f,
        )
        val meshB = Brush.radialGradient(
            listOf(p.accent2.copy(alpha = if (dark) .22f else .105f), Color.Transparent),
            center = Offset(size.width, size.height),
            radius = size.maxDimension * .90f,
        )
        val meshC = Brush.radialGradient(
            listOf(p.accent3.copy(alpha = if (dark) .18f else .07f), Color.Transparent),
            center = Offset(size.width, 0f),
            radius = size.maxDimension * .85f,
        )
        // For neon this stays transparent; its visible rim is the accent stroke drawn in the neon
        // branch.
        val injectedBorder = if (material == "outline") p.text.copy(alpha = .18f) else Color.Transparent
        onDrawWithContent {
        // Glass draws its base at glassOpacity; every other material draws it opaque.
        drawRect(base, alpha = if (material == "glass") appearance.glassOpacity else 1f)
        when (material) {
            "marble" -> if (texture != null) {
                val veining = Color(if (dark) 0xFFC6D1D2 else 0xFF6F7C7F)
                // Marble veins draw twice over the same fibres, a wide faint pass and a thin
                // stronger one, then the light and branch lines.
                drawPath(texture.fibers, veining.copy(alpha = (if (dark) .038f else .018f) * softDepth), style = Stroke(4.dp.toPx(), cap = StrokeCap.Round))
                drawPath(texture.fibers, veining.copy(alpha = (if (dark) .29f else .19f) * softDepth), style = Stroke((if (dark) .75f else .55f).dp.toPx(), cap = StrokeCap.Round))
                drawPath(texture.light, veining.copy(alpha = (if (dark) .17f else .10f) * softDepth), style = Stroke(.45.dp.toPx(), cap = StrokeCap.Round))
                drawPath(texture.branches, veining.copy(alpha = (if (dark) .145f else .085f) * softDepth), style = Stroke(.40.dp.toPx(), cap = StrokeCap.Round))
            }
            "metal" -> {
                if (texture != null) {
                    drawPath(texture.fibers, Color.Black.copy(alpha = (if (dark) .14f else .028f) * softDepth), style = Stroke((if (dark) .42f else .30f).dp.toPx()))
                    drawPath(texture.light, Color.White.copy(alpha = .07f), style = Stroke(.30.dp.toPx()))
                }
                // The brushed band is drawn even when no texture was returned.
                drawRect(brushedMetal)
            }
            "linen" -> if (texture != null) {
                drawPath(texture.fibers, p.text.copy(alpha = (if (dark) .1f else .055f) * softDepth), style = Stroke((if (dark) .85f else .65f).dp.toPx()))
                drawPath(texture.light, p.text.copy(alpha = (if (dark) .075f else .045f) * softDepth), style = Stroke((if (dark) .7f else .55f).dp.toPx()))
            }
            "clay", "paper" -> if (texture != null) {
                // Dark clay gets black fibres; other dark materials get text-coloured fibres at
                // .095; in light themes paper uses .038 and clay .045, all scaled by softDepth.
                val fibreColor = when {
                    dark && material == "clay" -> Color.Black.copy(alpha = softDepth * .23f)
                    dark -> p.text.copy(alpha = .095f * softDepth)
                    material == "paper" -> p.text.copy(alpha = .038f * softDepth)
                    else -> p.text.copy(alpha = .045f * softDepth)
                }
                drawPath(texture.fibers, fibreColor, style = Stroke((if (dark) .7f else .45f).dp.toPx(), cap = StrokeCap.Round))
                drawPath(
                    texture.light,
                    Color.White.copy(alpha = if (!dark) .11f else if (material == "clay") .045f else .035f),
                    style = Stroke(.40.dp.toPx()),
                )
            }
            "mesh" -> {
                drawRect(meshA)
                drawRect(meshB)
                drawRect(meshC)
            }
            "neon" -> {
                // The strong glow comes from neonMaterialGlow; only a faint interior wash here.
                drawRect(
                    Brush.radialGradient(
                        listOf(p.accent.copy(alpha = .095f), Color.Transparent),
                        center = Offset(size.width * .80f, size.height),
                        radius = size.maxDimension * .95f,
                    ),
                )
                drawOutline(rim, p.accent.copy(alpha = if (focused) .65f else .40f), style = Stroke(1.dp.toPx()))
            }
            "glass" -> {
                drawOutline(rim, highlight, style = Stroke(1.dp.toPx()))
            }
            else -> Unit
        }
        if (materialHasDecorativeBorder(material)) {
            drawOutline(rim, injectedBorder, style = Stroke(1.dp.toPx()))
        }
        // Content draws last, above every material layer.
        drawContent()
    }
}
}

/**
 * LocalGlassBackdrop wins. Without it, only glass falls back to the button scene. Glass with a
 * backdrop uses liquidGlass, and frosted or aurora use nonLiquidGlassSurface even with a null
 * backdrop. Glass without a backdrop ends in materialSurface's non-flat path: no shadow, base at
 * glassOpacity, and a white rim.
 */
@Composable
fun Modifier.sunnyPanel(radius: Dp = 18.dp): Modifier {
    val a = LocalNativeAppearance.current
    val scaled = panelRadius(radius, a)
    val shape = remember(scaled) { RoundedCornerShape(scaled) }
    val scene = LocalGlassButtonScene.current
    // Only Glass falls back to the button scene's backdrop.
    val background = LocalGlassBackdrop.current ?: if (a.material == "glass") scene?.artwork ?: scene?.fallback else null
    return when {
        a.material == "glass" && background != null -> liquidGlass(background, shape, panelRadius(radius, a), a.material)
        a.material in setOf("frosted", "aurora") -> nonLiquidGlassSurface(background, shape)
        else -> materialSurface(shape)
    }
}

/**
 * Panels that contain a list of choices. They prefer the choice backdrop and cap
 * their corner radius at 24dp.
 */
@Composable
fun Modifier.choicePanel(radius: Dp): Modifier {
    val a = LocalNativeAppearance.current
    val scene = LocalGlassButtonScene.current
    // Lookup order is the choice backdrop, then the glass backdrop, then the scene's artwork, then
    // its fallback.
    val background = LocalChoiceBackdrop.current
        ?: LocalGlassBackdrop.current
        ?: scene?.artwork
        ?: scene?.fallback
    // Example: a 40dp radius at cornerScale 1 is capped to 24dp; paper or cutout at .42 or less
    // still gives 0dp.
    val clampedRadius = materialCornerRadius(radius, a).coerceAtMost(24.dp)
    val shape = remember(clampedRadius) { RoundedCornerShape(clampedRadius) }
    return when {
        a.material == "glass" && background != null -> liquidGlass(background, shape, clampedRadius, "glass")
        a.material in setOf("frosted", "aurora") -> nonLiquidGlassSurface(background, shape)
        // Glass with no backdrop at all gets a translucent surface fill with a highlight instead
        // of materialSurface.
        a.material in setOf("glass", "frosted", "aurora") -> clip(shape)
            .background(LocalSunnyPalette.current.surface.copy(alpha = a.glassOpacity), shape)
            .navigationGlassHighlight(shape)
        else -> materialSurface(shape)
    }
}

@Composable
fun Modifier.nonLiquidGlassIdentity(shape: Shape, material: String): Modifier {
    // Non-glass materials keep the modifier unchanged.
    return this
}

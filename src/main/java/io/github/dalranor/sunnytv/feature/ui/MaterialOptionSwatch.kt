/*
 * Renders a preview tile for one appearance material, whatever material the user currently has
 * selected. A palette is built by copying the settings with the material id swapped in, and a
 * NativeAppearance is built from the corner, shadow and glass-opacity settings for that same id.
 * Both are provided through composition locals, so materialSurface draws with them while the
 * backdrop and glass-control locals are cleared. Non-glass ids get a bare surface; glass gets an
 * inset surface with hand-drawn placeholder content.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import io.github.dalranor.sunnytv.core.model.AppSettings
import io.github.dalranor.sunnytv.core.model.AppearanceMaterial
import io.github.dalranor.sunnytv.core.model.AppearancePolicy
import io.github.dalranor.sunnytv.core.model.GlassOpacityPolicy

/** 中立卡面上单独渲染目标材质。 */
@Composable
fun MaterialOptionSwatch(
    spec: AppearanceMaterial,
    settings: AppSettings,
    modifier: Modifier = Modifier,
) {
    val systemSeed = LocalSystemMonet.current.seed
    val bannerSeed = LocalBannerMonet.current?.seed
    // The palette is recomputed only when the id, one of the listed theme and Monet settings, or
    // either seed changes; other settings changes reuse the cached value.
    val sunnyPalette = remember(spec.id, settings.darkTheme, settings.appearanceColor, settings.customThemeColor, settings.monetEnabled, settings.monetSource, settings.monetStyle, systemSeed, bannerSeed) {
        settings.copy(appearanceMaterial = spec.id).palette(systemSeed, bannerSeed)
    }
    val appearance = remember(spec.id, settings.appearanceCorner, settings.glassOpacity, settings.shadowsEnabled) {
        // Glass opacity is resolved for spec.id, not for the material the user has applied.
        NativeAppearance(spec.id, AppearancePolicy.cornerScale(settings.appearanceCorner), settings.shadowsEnabled, GlassOpacityPolicy.effective(settings.glassOpacity, spec.id))
    }
    val swatchShape = remember(appearance.material, appearance.cornerScale) {
        RoundedCornerShape(panelRadius(10.dp, appearance))
    }
    // LocalChoiceBackdrop is cleared only on this branch; the glass branch inherits it from the
    // caller.
    if (spec.id != "glass") {
        CompositionLocalProvider(
            LocalSunnyPalette provides sunnyPalette,
            LocalNativeAppearance provides appearance,
            LocalChoiceBackdrop provides null,
            LocalGlassBackdrop provides null,
            LocalGlassButtonScene provides null,
            LocalGlassControls provides false,
        ) {
            Box(
                modifier = modifier.materialSurface(
                    shape = swatchShape,
                    reversed = true,
                ),
            )
        }
        // Returning here keeps the glass layout below from also being emitted.
        return
    }
    CompositionLocalProvider(
        LocalSunnyPalette provides sunnyPalette,
        LocalNativeAppearance provides appearance,
        LocalGlassBackdrop provides null,
        LocalGlassButtonScene provides null,
        LocalGlassControls provides false,
    ) {
        // The outer Box takes the caller's modifier, and the inner surface fills it with a 3dp
        // inset on every side.
        Box(modifier = modifier) {
            // 手动绘制浮在面板上的精细内容。
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(3.dp)
                    .materialSurface(shape = swatchShape, reversed = true)
                    .drawWithCache {
                        // Content counts as dark below 0.3 luminance, which raises the outline
                        // alpha from .14 to .22.
                        val darkContent = sunnyPalette.surface.luminance() < .3f
                        val primary = if (spec.id == "neon") sunnyPalette.accent else sunnyPalette.text
                        // 超细线必须按实际密度换算。
                        val firstLineWidth = 7.dp.toPx()
                        // At density 2.75 and width 300px, the inset is 19.25px, so the width is
                        // 300 - 38.5 = 261.5; narrow tiles are clamped to 1px instead of going
                        // negative.
                        val contentWidth = (size.width - firstLineWidth * 2).coerceAtLeast(1f)
                        onDrawBehind {
                            // This draws the filled bar, 14% of the way from surface toward
                            // accent, 9dp down and 11dp tall.
                            drawRoundRect(
                                mixSrgb(sunnyPalette.surface, sunnyPalette.accent, .14f),
                                Offset(firstLineWidth, 9.dp.toPx()),
                                Size(contentWidth, 11.dp.toPx()),
                                CornerRadius(3.dp.toPx(), 3.dp.toPx()),
                            )
                            // The same rectangle is outlined with a 0.65dp stroke.
                            drawRoundRect(
                                primary.copy(alpha = if (darkContent) .22f else .14f),
                                Offset(firstLineWidth, 9.dp.toPx()),
                                Size(contentWidth, 11.dp.toPx()),
                                CornerRadius(3.dp.toPx(), 3.dp.toPx()),
                                style = Stroke(0.65.dp.toPx()),
                            )
                            // A thin accent rule 26dp down spans 60% of the content width.
                            drawRoundRect(sunnyPalette.accent.copy(alpha = .65f), Offset(firstLineWidth, 26.dp.toPx()), Size(contentWidth * .60f, 2.dp.toPx()), CornerRadius(1.dp.toPx(), 1.dp.toPx()))
                        }
                    },
            )
        }
    }
}

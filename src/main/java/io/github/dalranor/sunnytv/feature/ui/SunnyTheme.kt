package io.github.dalranor.sunnytv.feature.ui

import android.os.Build
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.tv.material3.LocalTextStyle
import io.github.dalranor.sunnytv.core.color.MonetColors
import io.github.dalranor.sunnytv.core.model.AppSettings
import io.github.dalranor.sunnytv.core.model.AppearancePolicy
import io.github.dalranor.sunnytv.core.model.GlassOpacityPolicy
import io.github.dalranor.sunnytv.core.model.IconThemePolicy
import io.github.dalranor.sunnytv.core.model.MonetPolicy
import io.github.dalranor.sunnytv.core.model.MotionPolicy
import io.github.dalranor.sunnytv.core.model.UiLanguage
import io.github.dalranor.sunnytv.core.storage.FontStore

/** The colours every screen draws with; [SunnyTheme] builds one from the settings. */
data class SunnyPalette(
    val dark: Boolean,
    val background: Color,
    val surface: Color,
    val raised: Color,
    /** Idle fill of a control tile. */
    val control: Color,
    /** Fill of a focused or selected control tile. */
    val focusBackground: Color,
    val text: Color,
    val secondary: Color,
    val accent: Color,
    val accent2: Color,
    val accent3: Color,
    /** Whether the theme colour has three distinct tones rather than one. */
    val multicolor: Boolean,
    val border: Color,
    val edge: Color,
    val faint: Color,
    val live: Color,
    val warning: Color,
    val danger: Color,
)

/** The seed of the wallpaper colour, when the system offers one (Android 12 and later). */
data class SystemMonet(val seed: Long? = null, val available: Boolean = false)

val LocalSunnyPalette = staticCompositionLocalOf { AppSettings().palette() }
val LocalMotion = staticCompositionLocalOf { MotionTokens() }
val LocalUiLanguage = staticCompositionLocalOf { UiLanguage.CHINESE }
/** The icon theme [LineIcon] draws in: an id of [IconThemePolicy.all]. */
val LocalIconTheme = staticCompositionLocalOf { IconThemePolicy.DEFAULT }

/**
 * The palette's colours for the composable that reads them, so a tile that provides its own
 * palette (a glass tile, a preview) recolours the texts and icons inside it.
 */
object SunnyColors {
    val background: Color @Composable @ReadOnlyComposable get() = LocalSunnyPalette.current.background
    val surface: Color @Composable @ReadOnlyComposable get() = LocalSunnyPalette.current.surface
    val surfaceRaised: Color @Composable @ReadOnlyComposable get() = LocalSunnyPalette.current.raised
    val text: Color @Composable @ReadOnlyComposable get() = LocalSunnyPalette.current.text
    val secondary: Color @Composable @ReadOnlyComposable get() = LocalSunnyPalette.current.secondary
    val faint: Color @Composable @ReadOnlyComposable get() = LocalSunnyPalette.current.faint
    val accent: Color @Composable @ReadOnlyComposable get() = LocalSunnyPalette.current.accent
    val live: Color @Composable @ReadOnlyComposable get() = LocalSunnyPalette.current.live
    val warning: Color @Composable @ReadOnlyComposable get() = LocalSunnyPalette.current.warning
    val danger: Color @Composable @ReadOnlyComposable get() = LocalSunnyPalette.current.danger
}

/** Mixes [a] toward [b] by [t] (0 gives a, 1 gives b) in sRGB, alpha included. */
fun mixSrgb(a: Color, b: Color, t: Float): Color = lerp(a, b, t.coerceIn(0f, 1f))

/**
 * The palette these settings ask for. With Monet on, the scheme grows from the chosen seed (the
 * system wallpaper, the banner artwork, else the theme colour) and colours surfaces and text too;
 * otherwise the theme colour's tones sit on neutral dark or light surfaces. Neon always stays dark.
 */
fun AppSettings.palette(systemSeed: Long? = null, bannerSeed: Long? = null): SunnyPalette {
    val dark = darkTheme || AppearancePolicy.material(appearanceMaterial) == "neon"
    val color = AppearancePolicy.color(appearanceColor, custom = customThemeColor)
    val tones = if (dark) listOf(color.dark, color.dark2, color.dark3) else listOf(color.light, color.light2, color.light3)
    val seed = when (MonetPolicy.source(monetSource)) {
        "system" -> systemSeed
        "banner" -> bannerSeed ?: systemSeed
        else -> null
    } ?: color.light
    if (monetEnabled) {
        val scheme = MonetColors.scheme(seed, dark, monetStyle)
        val text = Color(scheme.onSurface)
        return basePalette(
            dark,
            background = Color(scheme.surface),
            surface = Color(scheme.surfaceContainer),
            raised = Color(scheme.surfaceContainerHigh),
            text = text,
            secondary = Color(scheme.onSurfaceVariant),
            accents = listOf(Color(scheme.primary), Color(scheme.secondary), Color(scheme.tertiary)),
            multicolor = true,
        )
    }
    return if (dark) basePalette(
        true,
        background = Color(0xFF0E1116),
        surface = Color(0xFF191E26),
        raised = Color(0xFF242A34),
        text = Color(0xFFF2F4F7),
        secondary = Color(0xFFA7AFBC),
        accents = tones.map(::Color),
        multicolor = color.multi,
    ) else basePalette(
        false,
        background = Color(0xFFF2F3F5),
        surface = Color(0xFFFFFFFF),
        raised = Color(0xFFF8F9FB),
        text = Color(0xFF15181D),
        secondary = Color(0xFF5A6170),
        accents = tones.map(::Color),
        multicolor = color.multi,
    )
}

private fun basePalette(
    dark: Boolean,
    background: Color,
    surface: Color,
    raised: Color,
    text: Color,
    secondary: Color,
    accents: List<Color>,
    multicolor: Boolean,
) = SunnyPalette(
    dark = dark,
    background = background,
    surface = surface,
    raised = raised,
    control = mixSrgb(surface, text, .06f),
    focusBackground = mixSrgb(surface, accents[0], if (dark) .32f else .18f),
    text = text,
    secondary = secondary,
    accent = accents[0],
    accent2 = accents[1],
    accent3 = accents[2],
    multicolor = multicolor,
    border = text.copy(alpha = .12f),
    edge = text.copy(alpha = .18f),
    faint = mixSrgb(secondary, background, .35f),
    live = if (dark) Color(0xFFFF6B6B) else Color(0xFFD93838),
    warning = if (dark) Color(0xFFF2B84B) else Color(0xFFA86500),
    danger = if (dark) Color(0xFFFF7A7A) else Color(0xFFC62828),
)

/**
 * The app's theme: the palette (Monet seeds included), material, motion, language, icon theme,
 * background mask colour and UI font that these settings ask for, and the screen kept on when
 * they say so.
 */
@Composable
fun SunnyTheme(settings: AppSettings, content: @Composable () -> Unit) {
    val monetSource = MonetPolicy.source(settings.monetSource)
    val systemMonet = rememberSystemMonet(settings.monetEnabled && monetSource == "system", settings.darkTheme)
    val systemSeed = systemMonet.seed.takeIf { systemMonet.available }
    val palette = remember(settings, systemSeed) { settings.palette(systemSeed) }
    val view = LocalView.current
    val lean = settings.performanceMode == "low"
    val material = AppearancePolicy.effectiveMaterial(
        settings.appearanceMaterial, settings.highPerformanceThemes, lean, Build.VERSION.SDK_INT, view.isHardwareAccelerated,
    )
    val appearance = NativeAppearance(
        material = material,
        cornerScale = AppearancePolicy.cornerScale(settings.appearanceCorner),
        shadows = settings.shadowsEnabled,
        glassOpacity = GlassOpacityPolicy.effective(settings.glassOpacity, material),
    )
    val context = LocalContext.current
    val fontFamily = remember(settings.fontChoice, settings.customFontFile) {
        if (settings.fontChoice != "custom") null
        else FontStore.file(context, settings.customFontFile)?.let { runCatching { FontFamily(Font(it)) }.getOrNull() }
    }
    DisposableEffect(view, settings.keepScreenOn) {
        val before = view.keepScreenOn
        view.keepScreenOn = settings.keepScreenOn
        onDispose { view.keepScreenOn = before }
    }
    CompositionLocalProvider(
        LocalSunnyPalette provides palette,
        LocalNativeAppearance provides appearance,
        LocalSystemMonet provides systemMonet,
        LocalMotion provides MotionTokens(MotionPolicy.speed(settings)),
        LocalUiLanguage provides UiLanguage.normalize(settings.uiLanguage),
        LocalIconTheme provides IconThemePolicy.normalize(settings.iconTheme),
        LocalBackgroundMaskBase provides palette.background.takeIf { settings.monetEnabled && settings.backgroundMaskFollowsMonet },
        LocalTextStyle provides TextStyle(color = palette.text, fontFamily = fontFamily),
        LocalContentColor provides palette.text,
        content = content,
    )
}

/** The UI scale steps, by settings level (see Presentation.uiScaleNames). */
private val scaleSteps = listOf(.85f, .92f, 1f, 1.1f, 1.2f)

/**
 * Scales the whole UI by settings.uiScaleLevel and text on top of it by settings.fontScaleLevel,
 * and marks the screen compact when it is narrow at that scale.
 */
@Composable
fun ScaledUi(settings: AppSettings, content: @Composable () -> Unit) {
    val density = LocalDensity.current
    val ui = scaleSteps[settings.uiScaleLevel.coerceIn(0, scaleSteps.lastIndex)]
    val font = scaleSteps[settings.fontScaleLevel.coerceIn(0, scaleSteps.lastIndex)]
    val widthDp = LocalConfiguration.current.screenWidthDp / ui
    CompositionLocalProvider(
        LocalDensity provides Density(density.density * ui, density.fontScale * font),
        LocalCompact provides (widthDp < 720f),
        content = content,
    )
}

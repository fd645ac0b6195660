package io.github.dalranor.sunnytv.core.model

import java.io.Serializable

/**
 * Every user setting the app reads and changes. Changes are saved as whole copies, and each field
 * has a default so older stored settings still load.
 */
data class AppSettings(
    // Appearance
    val darkTheme: Boolean = true,
    /** DeviceAppearanceDefaults turns this to "clear" on legacy televisions. */
    val appearanceMaterial: String = "soft",
    /** AppearancePolicy.color id; "custom" uses customThemeColor. */
    val appearanceColor: String = "celadon",
    val customThemeColor: Long = 0xFF376BD8,
    val appearanceCorner: String = "default",
    /** Negative means unset, and GlassOpacityPolicy.effective uses the material's default. */
    val glassOpacity: Float = -1f,
    val shadowsEnabled: Boolean = true,
    val highPerformanceThemes: Boolean = false,
    val monetEnabled: Boolean = false,
    val monetSource: String = "system",
    val monetStyle: String = "tonal_spot",
    val backgroundMaskFollowsMonet: Boolean = false,
    val iconTheme: String = IconThemePolicy.DEFAULT,
    /** Set only for previews rendered with a copy; never saved as true. */
    val previewMode: Boolean = false,

    // Motion and performance
    /** Televisions always use "fade". */
    val carouselTransition: String = "slide",
    val pageTransitionStyle: String = PageTransitionPolicy.FADE,
    /** Read through MotionPolicy.speed; 0 turns animation off. */
    val animationSpeed: Float = 1f,
    /** "low" drops seamless page transitions to fade. */
    val performanceMode: String = "auto",

    // Sizes, text and language
    /** Levels index Presentation.uiScaleNames; 2 is the standard size. */
    val uiScaleLevel: Int = 2,
    val fontScaleLevel: Int = 2,
    val fontChoice: String = "system",
    val customFontName: String = "",
    val customFontFile: String = "",
    val uiLanguage: String = UiLanguage.CHINESE,
    val mainButtonScale: Float = 1f,
    val mainButtonPosition: String = MainButtonPosition.TOP,
    val expandFocusedPoster: Boolean = true,
    val mediaBadgesEnabled: Boolean = true,
    val mediaBadgeSizeLevel: Int = 2,
    val highQualityArtwork: Boolean = false,
    val diagnostics: Boolean = false,
    val displayModePreference: String = DisplayModePolicy.AUTO,
    val keepScreenOn: Boolean = false,

    // Home and hero
    val backdropEnabled: Boolean = true,
    /** "random", "resume" or "latest". */
    val heroMode: String = "random",
    val heroIntervalSeconds: Int = 8,
    val heroBackdropFollowsScroll: Boolean = true,
    val retainRecentBackdrop: Boolean = false,
    val showResume: Boolean = true,
    val showNextUp: Boolean = true,
    val heroAllLibraries: Boolean = true,
    val heroLibraryKeys: Set<String> = emptySet(),
    /** Sources whose hero uses only the libraries in heroLibraryKeys. */
    val heroLimitedSourceIds: Set<String> = emptySet(),
    /** Sources whose library selection has been pre-filled once. */
    val heroCustomSourceIds: Set<String> = emptySet(),
    /** Library key to "Poster", "Thumb" or "Banner". */
    val libraryArtworkModes: Map<String, String> = emptyMap(),
    val primarySourceId: String = "",

    // Background mask; HomePresentationPolicy.hasCustomMask compares against these values.
    val backgroundMaskOpacity: Float = 0.76f,
    val settingsBackgroundMaskOpacity: Float = 0.76f,
    val backgroundTopOpacity: Float = 0.55f,
    val backgroundTopWidth: Float = 0.20f,
    val backgroundBottomOpacity: Float = 0.70f,
    val backgroundBottomWidth: Float = 0.30f,

    // Playback, audio and subtitles
    val preferServerPlayback: Boolean = false,
    /** Media key to AudioPreference code. */
    val mediaAudioPreferences: Map<String, String> = emptyMap(),
    /** Global subtitle preference: "default", "none" or a Presentation.subtitles id. */
    val subtitlePreference: String = "default",
    /** Media key, or "<sourceId>:<season or series id>", to subtitle preference. */
    val mediaSubtitlePreferences: Map<String, String> = emptyMap(),
    /** Library key ("<sourceId>:<library>") to subtitle preference. */
    val librarySubtitlePreferences: Map<String, String> = emptyMap(),
    val subtitleFontChoice: String = "system",
    val subtitleScaleLevel: Int = 2,
    val subtitleEdge: String = "outline",
    val subtitlePosition: String = "bottom",
    val subtitleBackground: String = "translucent",
) : Serializable

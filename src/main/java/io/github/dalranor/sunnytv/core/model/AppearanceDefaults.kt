package io.github.dalranor.sunnytv.core.model

/** Appearance settings groups that can be restored to their defaults one at a time. */
object AppearanceDefaults {
    /**
     * Ids key the restore actions, so they must stay distinct; labels match the appearance
     * sections.
     */
    val groups = listOf(
        "colors" to "颜色和质感",
        "ui" to "UI",
        "home" to "首页",
        "icons" to "图标主题",
        "text" to "文字和字幕",
    )

    /**
     * [settings] with the fields of one group set back to [defaults]; each group holds what its
     * section changes. Imported fonts, sources and per-media choices are kept.
     */
    fun restore(settings: AppSettings, group: String, defaults: AppSettings = AppSettings()): AppSettings = when (group) {
        "colors" -> settings.copy(
            darkTheme = defaults.darkTheme, appearanceMaterial = defaults.appearanceMaterial,
            appearanceColor = defaults.appearanceColor, customThemeColor = defaults.customThemeColor,
            shadowsEnabled = defaults.shadowsEnabled, highPerformanceThemes = defaults.highPerformanceThemes,
            monetEnabled = defaults.monetEnabled, monetSource = defaults.monetSource, monetStyle = defaults.monetStyle,
            backgroundMaskFollowsMonet = defaults.backgroundMaskFollowsMonet,
        )
        "ui" -> settings.copy(
            uiScaleLevel = defaults.uiScaleLevel, appearanceCorner = defaults.appearanceCorner,
            glassOpacity = defaults.glassOpacity, mainButtonPosition = defaults.mainButtonPosition,
            mainButtonScale = defaults.mainButtonScale, mediaBadgesEnabled = defaults.mediaBadgesEnabled,
            mediaBadgeSizeLevel = defaults.mediaBadgeSizeLevel, expandFocusedPoster = defaults.expandFocusedPoster,
            retainRecentBackdrop = defaults.retainRecentBackdrop, backgroundMaskOpacity = defaults.backgroundMaskOpacity,
            settingsBackgroundMaskOpacity = defaults.settingsBackgroundMaskOpacity,
        )
        "home" -> settings.copy(
            backdropEnabled = defaults.backdropEnabled, heroMode = defaults.heroMode,
            heroIntervalSeconds = defaults.heroIntervalSeconds, showResume = defaults.showResume,
            showNextUp = defaults.showNextUp, heroBackdropFollowsScroll = defaults.heroBackdropFollowsScroll,
            backgroundTopOpacity = defaults.backgroundTopOpacity, backgroundTopWidth = defaults.backgroundTopWidth,
            backgroundBottomOpacity = defaults.backgroundBottomOpacity, backgroundBottomWidth = defaults.backgroundBottomWidth,
        )
        "icons" -> settings.copy(iconTheme = defaults.iconTheme)
        "text" -> settings.copy(
            uiLanguage = defaults.uiLanguage, fontScaleLevel = defaults.fontScaleLevel, fontChoice = defaults.fontChoice,
            subtitleFontChoice = defaults.subtitleFontChoice, subtitleScaleLevel = defaults.subtitleScaleLevel,
            subtitleEdge = defaults.subtitleEdge, subtitlePosition = defaults.subtitlePosition,
            subtitleBackground = defaults.subtitleBackground,
        )
        else -> settings
    }
}

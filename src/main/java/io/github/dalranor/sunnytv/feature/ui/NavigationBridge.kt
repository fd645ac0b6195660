package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Null without a provider; readers must handle that.
 */
val LocalNavigationBridge = staticCompositionLocalOf<NavigationBridge?> { null }
/**
 * Visible unless a provider overrides it.
 */
val LocalNavVisible = staticCompositionLocalOf { true }

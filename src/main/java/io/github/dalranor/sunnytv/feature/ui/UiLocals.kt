package io.github.dalranor.sunnytv.feature.ui

import io.github.dalranor.sunnytv.feature.AppModel
import android.content.res.Configuration
import android.view.Window
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dalranor.sunnytv.core.model.DisplayModeCandidate
import io.github.dalranor.sunnytv.core.model.DisplayModePolicy
import io.github.dalranor.sunnytv.core.model.HomeFocusSection

/** A phone: not a television and narrower than a tablet. */
/** The app's view model, provided once by MainActivity for every screen. */
val LocalAppModel = staticCompositionLocalOf<AppModel> { error("LocalAppModel is provided by MainActivity") }

val LocalHandset = staticCompositionLocalOf { false }
/** A device driven mainly by touch rather than a remote. */
val LocalTouchFirst = staticCompositionLocalOf { false }
/** Space the UI leaves at the top for a handset's display cutout. */
val LocalTopInset = staticCompositionLocalOf { 0.dp }
/** A narrow screen at the current UI scale (set by [ScaledUi]). */
val LocalCompact = staticCompositionLocalOf { false }
/** Space a floating bottom navigation bar covers at the bottom of pages. */
val LocalFloatingNavInset = staticCompositionLocalOf { 0.dp }
/** The key of the page being composed; focus memory is kept per page key. */
val LocalPageKey = staticCompositionLocalOf { "" }
/** Whether the page being composed is the one shown and settled; inactive pages take no focus. */
val LocalPageActive = compositionLocalOf { true }
/** Whether the tile around an icon or text holds focus. */
val LocalIconFocus = compositionLocalOf { false }
/** The backdrop that glass surfaces of the composed part refract; null when none is captured. */
val LocalGlassBackdrop = staticCompositionLocalOf<GlassBackdrop?> { null }
/** The backdrop of the choice being previewed in a dialog; null outside such previews. */
val LocalChoiceBackdrop = staticCompositionLocalOf<GlassBackdrop?> { null }
/** The artwork capture that the page's glass buttons share. */
val LocalGlassButtonScene = staticCompositionLocalOf<GlassButtonSceneState?> { null }
/** Whether the latest D-pad move was sideways. */
internal val LocalTvFocusMotion = staticCompositionLocalOf { TvFocusMotion() }
/** The home page's focus navigator; null outside the home page. */
val LocalHomeFocusNavigator = staticCompositionLocalOf<HomeFocusNavigator?> { null }
/** The home focus section the composed tiles belong to; null outside one. */
val LocalHomeFocusSection = staticCompositionLocalOf<HomeFocusSection?> { null }

/** Side margin of page content. */
val pageSidePadding: Dp
    @Composable @ReadOnlyComposable get() = if (LocalCompact.current) 24.dp else 48.dp

/** Top margin of page content, below the top navigation and any cutout. */
val pageTopPadding: Dp
    @Composable @ReadOnlyComposable get() = LocalTopInset.current + if (LocalCompact.current) 64.dp else 84.dp

/** Room around a row of tiles for a focused tile's glow and shadow: sides, top and bottom. */
val focusShadowGutter = 14.dp
val focusShadowTopGutter = 10.dp
val focusShadowBottomGutter = 20.dp

private fun isTelevision(configuration: Configuration) =
    configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION

fun isHandset(configuration: Configuration): Boolean =
    !isTelevision(configuration) && configuration.smallestScreenWidthDp in 1 until 600

fun isTouchFirst(configuration: Configuration): Boolean =
    !isTelevision(configuration) && configuration.touchscreen == Configuration.TOUCHSCREEN_FINGER

fun isPortrait(configuration: Configuration): Boolean =
    configuration.orientation == Configuration.ORIENTATION_PORTRAIT

/** A handset in portrait keeps the cutout's height free at the top; otherwise nothing is kept. */
fun handsetTopInset(cutoutTop: Dp, handset: Boolean, portrait: Boolean): Dp =
    if (handset && portrait) cutoutTop else 0.dp

/** Asks the display for the mode the preference picks (DisplayModePolicy); auto asks for none. */
fun applyPreferredDisplayMode(window: Window, preference: String) {
    @Suppress("DEPRECATION")
    val display = window.decorView.display ?: window.windowManager.defaultDisplay ?: return
    val modes = display.supportedModes.map {
        DisplayModeCandidate(it.modeId, it.physicalWidth, it.physicalHeight, it.refreshRate)
    }
    val modeId = DisplayModePolicy.select(preference, modes)?.id ?: 0
    val attributes = window.attributes
    if (attributes.preferredDisplayModeId == modeId) return
    attributes.preferredDisplayModeId = modeId
    window.attributes = attributes
}

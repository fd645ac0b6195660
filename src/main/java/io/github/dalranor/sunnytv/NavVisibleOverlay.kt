/*
 * Renders TopNav with composition locals set for its subtree: page activity, the glass backdrop,
 * whether glass controls apply, and the navigation bridge, which TopNav also receives directly
 * along with the bar's position.
 */
package io.github.dalranor.sunnytv

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import io.github.dalranor.sunnytv.feature.ui.BackgroundAdjustmentState
import io.github.dalranor.sunnytv.feature.ui.GlassBackdrop
import io.github.dalranor.sunnytv.feature.ui.NavigationBridge
import io.github.dalranor.sunnytv.feature.ui.LocalGlassBackdrop
import io.github.dalranor.sunnytv.feature.ui.LocalGlassControls
import io.github.dalranor.sunnytv.feature.ui.LocalNavigationBridge
import io.github.dalranor.sunnytv.feature.ui.LocalPageActive

internal class NavVisibleOverlay(
    private val navVisible: Boolean,
    private val backgroundAdjustment: BackgroundAdjustmentState,
    private val glassBackdrop: GlassBackdrop?,
    private val bridge: NavigationBridge,
    private val navAtBottom: Boolean,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // The page counts as active only while the navigation is shown and no background
        // adjustment is running; glass controls are on exactly when a backdrop exists, so a null
        // backdrop turns them off.
        CompositionLocalProvider(
            LocalPageActive provides (navVisible && !backgroundAdjustment.active),
            LocalGlassBackdrop provides glassBackdrop,
            LocalGlassControls provides (glassBackdrop != null),
            LocalNavigationBridge provides bridge,
        ) {
            TopNav(bridge, navAtBottom)
        }
    }
}

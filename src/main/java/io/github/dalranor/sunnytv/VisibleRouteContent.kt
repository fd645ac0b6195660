package io.github.dalranor.sunnytv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.feature.Route
import io.github.dalranor.sunnytv.feature.key
import io.github.dalranor.sunnytv.feature.ui.BackgroundAdjustmentState
import io.github.dalranor.sunnytv.feature.ui.GlassButtonScene
import io.github.dalranor.sunnytv.feature.ui.LocalAppModel
import io.github.dalranor.sunnytv.feature.ui.NavigationBridge
import io.github.dalranor.sunnytv.feature.ui.RecentBackdropState
import io.github.dalranor.sunnytv.feature.ui.LocalNavVisible
import io.github.dalranor.sunnytv.feature.ui.LocalNavigationBridge
import io.github.dalranor.sunnytv.feature.ui.LocalPageActive
import io.github.dalranor.sunnytv.feature.ui.LocalPageKey
import kotlinx.coroutines.delay

/**
 * Renders one route's page with page-scoped locals, so each visible route gets its own active flag
 * and navigation bridge.
 */
internal class VisibleRouteContent(
    private val route: Route,
    private val navigationBridge: NavigationBridge,
    private val navAtBottom: Boolean,
    private val phonePortrait: Boolean,
    private val backgroundAdjustment: BackgroundAdjustmentState,
    private val recentBackdrop: RecentBackdropState,
    private val stateHolder: SaveableStateHolder,
    private val onPlay: (MediaEntry, Boolean) -> Unit,
) {
    @Composable
    operator fun invoke(visibleRoute: Route, contentReady: Boolean) {
        // Keyed on visibleRoute, so a route change creates a fresh bridge and discards the
        // previous one.
        val rememberedBridge = remember(visibleRoute) { NavigationBridge() }
        // The current route shares the outer bridge; other routes keep their own.
        val visibleBridge = if (visibleRoute == route) navigationBridge else rememberedBridge
        // Set in SideEffect so the bridge sees contentReady only after the composition carrying it
        // has committed.
        SideEffect { visibleBridge.contentActive = contentReady }
        // A page opened from another page's tile has its entry tile focused, as a page entered from
        // the navigation does, once its tiles have registered (within about a second); a page with
        // a remembered tile restores that one itself, and one that is gone (deleted) gives way to the
        // entry tile once the page's tiles have had time to register.
        val model = LocalAppModel.current
        val focusMemory = model.focusMemory
        LaunchedEffect(visibleBridge, contentReady) {
            if (!contentReady || visibleRoute != route) return@LaunchedEffect
            // Only a page entered from the navigation leaves focus there; a page opened from a tile
            // takes its entry tile even where the navigation caught the focus that tile's page let go.
            val fromNavigation = !model.openedFromPage
            repeat(60) { frame ->
                delay(16)
                val remembered = focusMemory[key(visibleRoute)]
                if (fromNavigation && visibleBridge.isFocused || remembered != null && remembered in visibleBridge.content) return@LaunchedEffect
                if ((remembered == null || frame >= 10) && visibleBridge.enterContent()) return@LaunchedEffect
            }
        }
        // Nav counts as visible unless it sits at the bottom outside phone portrait.
        CompositionLocalProvider(
            LocalPageKey provides key(visibleRoute),
            LocalPageActive provides contentReady,
            LocalNavigationBridge provides visibleBridge,
            LocalNavVisible provides (!navAtBottom || phonePortrait),
        ) {
            GlassButtonScene { GlassButtonSceneBody(visibleRoute, backgroundAdjustment, recentBackdrop, stateHolder, onPlay) }
        }
    }
}

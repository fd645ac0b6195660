package io.github.dalranor.sunnytv

import android.os.SystemClock
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import io.github.dalranor.sunnytv.core.model.BackExitPolicy
import io.github.dalranor.sunnytv.core.model.MainButtonPosition
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.Presentation
import io.github.dalranor.sunnytv.feature.AppModel
import io.github.dalranor.sunnytv.feature.Route
import io.github.dalranor.sunnytv.feature.key
import io.github.dalranor.sunnytv.feature.ui.AddSourcePrompt
import io.github.dalranor.sunnytv.feature.ui.BackgroundAdjustmentBanner
import io.github.dalranor.sunnytv.feature.ui.BackgroundAdjustmentHost
import io.github.dalranor.sunnytv.feature.ui.BackgroundAdjustmentState
import io.github.dalranor.sunnytv.feature.ui.CloudScreen
import io.github.dalranor.sunnytv.feature.ui.FolderScreen
import io.github.dalranor.sunnytv.feature.ui.HomeScreen
import io.github.dalranor.sunnytv.feature.ui.LibrariesScreen
import io.github.dalranor.sunnytv.feature.ui.LibraryScreen
import io.github.dalranor.sunnytv.feature.ui.MediaDetailContent
import io.github.dalranor.sunnytv.feature.ui.PersonScreen
import io.github.dalranor.sunnytv.feature.ui.SearchScreen
import io.github.dalranor.sunnytv.feature.ui.LocalAppModel
import io.github.dalranor.sunnytv.feature.ui.LocalBackgroundAdjustment
import io.github.dalranor.sunnytv.feature.ui.LocalHandset
import io.github.dalranor.sunnytv.feature.ui.LocalMotion
import io.github.dalranor.sunnytv.feature.ui.LiveTvScreen
import io.github.dalranor.sunnytv.feature.ui.LocalTvFocusMotion
import io.github.dalranor.sunnytv.feature.ui.NavigationBridge
import io.github.dalranor.sunnytv.feature.ui.LocalRecentBackdrop
import io.github.dalranor.sunnytv.feature.ui.LocalSettingsBackground
import io.github.dalranor.sunnytv.feature.ui.RecentBackdropState
import io.github.dalranor.sunnytv.feature.ui.RetainedPageBackdrop
import io.github.dalranor.sunnytv.feature.ui.ownsMediaBackdrop
import io.github.dalranor.sunnytv.feature.ui.SettingsScreen
import io.github.dalranor.sunnytv.feature.ui.TvFocusMotion
import io.github.dalranor.sunnytv.feature.ui.isPortrait
import io.github.dalranor.sunnytv.feature.ui.rememberGlassBackdrop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** The pages a navigation tile opens; on these the navigation bar stays in view. */
private val topLevelRoutes = setOf(Route.Home, Route.Libraries, Route.Television, Route.Search, Route.Settings, Route.Cloud)

/**
 * The app's root: the page of the current route under the navigation bar, with the item dialogs
 * and the exit prompt over both. Back goes through BackExitPolicy: back a page, or at home a
 * prompt, and a second press within two seconds leaves the app.
 */
@Composable
fun SunnyRoot(onPlay: (MediaEntry, Boolean) -> Unit) {
    val model = LocalAppModel.current
    val handset = LocalHandset.current
    val phonePortrait = handset && isPortrait(LocalConfiguration.current)
    val navAtBottom = MainButtonPosition.atBottom(model.settings.mainButtonPosition, handset)
    val route = model.route
    val exitPolicy = remember { BackExitPolicy() }
    val exitPromptState = remember { mutableStateOf(false) }
    val activity = LocalActivity.current
    val handleBack = remember(model, exitPolicy) {
        {
            when (exitPolicy.press(SystemClock.uptimeMillis(), canGoBack = model.route != Route.Home)) {
                BackExitPolicy.Action.BACK -> {
                    exitPromptState.value = false
                    model.back()
                }
                BackExitPolicy.Action.PROMPT -> exitPromptState.value = true
                BackExitPolicy.Action.EXIT -> activity?.finish()
            }
            Unit
        }
    }
    // The prompt stays as long as a second press would still exit.
    LaunchedEffect(exitPromptState.value) {
        if (exitPromptState.value) {
            delay(2_000)
            exitPromptState.value = false
        }
    }
    val navScale = Presentation.navigationSize(model.settings.mainButtonScale)
    SunnyRootContent(
        inputMotion = LocalTvFocusMotion.current,
        handleBack = handleBack,
        exitPolicy = exitPolicy,
        navAtBottom = navAtBottom,
        bridge = remember { NavigationBridge() },
        model = model,
        focus = LocalFocusManager.current,
        scope = rememberCoroutineScope(),
        backgroundAdjustment = remember { BackgroundAdjustmentState() },
        exitPromptState = exitPromptState,
        navVisible = phonePortrait || route in topLevelRoutes,
        glassBackdrop = rememberGlassBackdrop(),
        bottomSafeInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding().value,
        motion = LocalMotion.current,
        phonePortrait = phonePortrait,
        bottomNavSpace = if (navAtBottom) 72f * navScale else 0f,
        route = route,
        recentBackdrop = viewModel(),
        stateHolder = rememberSaveableStateHolder(),
        onPlay = onPlay,
    )()
}

/** The navigation bar: one tile per top-level page, sized by the main button scale setting. */
@Composable
internal fun TopNav(bridge: NavigationBridge, navAtBottom: Boolean) {
    val model = LocalAppModel.current
    val navScale = Presentation.navigationSize(model.settings.mainButtonScale)
    val activeRoot = when (val route = model.route) {
        is Route.Library -> Route.Libraries
        is Route.Folder -> Route.Cloud
        is Route.Detail -> Route.Home
        else -> route
    }
    Row(
        Modifier.padding(horizontal = 24.dp, vertical = if (navAtBottom) 8.dp else 18.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp * navScale),
    ) {
        TopNavItems(activeRoot, bridge.isFocused, model, navScale)
    }
}

/** Root preview keys: Back for the whole app, ending a background adjustment first. */
internal fun handlePreviewKey(
    inputMotion: TvFocusMotion,
    handleBack: () -> Unit,
    exitPolicy: BackExitPolicy,
    backgroundAdjustment: BackgroundAdjustmentState,
    exitPromptState: MutableState<Boolean>,
    event: KeyEvent,
): Boolean {
    inputMotion.record(event)
    if (event.key != Key.Back && event.key != Key.Escape) {
        // Any other key breaks a streak of Back presses.
        if (event.type == KeyEventType.KeyDown) {
            exitPolicy.reset()
            exitPromptState.value = false
        }
        return false
    }
    // The press acts on release and is consumed whole.
    if (event.type == KeyEventType.KeyUp) {
        if (backgroundAdjustment.active) backgroundAdjustment.finish() else handleBack()
    }
    return true
}

/** Keys no page used: the arrow from the navigation into the page, and back up from its top. */
internal fun handleKeyEvent(
    navAtBottom: Boolean,
    bridge: NavigationBridge,
    model: AppModel,
    focus: FocusManager,
    navVisible: Boolean,
    scope: CoroutineScope,
    event: KeyEvent,
): Boolean {
    if (!navVisible || model.busy || event.type != KeyEventType.KeyDown) return false
    if (bridge.isFocused) {
        return ArrowKeyHandler(navAtBottom, scope, bridge)(event) ||
            (event.key == Key.DirectionDown && focus.moveFocus(FocusDirection.Down))
    }
    val towardNavigation = if (navAtBottom) Key.DirectionDown else Key.DirectionUp
    if (event.key != towardNavigation) return false
    // The page's own focus search moves first (a focused tile that stays focused has not moved);
    // where it moves nothing, or out onto the navigation, the navigation takes the key at its last
    // focused tile.
    val focused = bridge.contentFocus
    val last = bridge.anchor
    val moved = focus.moveFocus(if (navAtBottom) FocusDirection.Down else FocusDirection.Up) && (focused == null || bridge.contentFocus != focused)
    if (!moved) return bridge.enterNavigation()
    return !bridge.isFocused || runCatching { last.requestFocus() }.getOrDefault(false)
}

/** Back while the app connects cancels the connection instead of leaving the page. */
internal fun handleBackdropKey(model: AppModel, event: KeyEvent): Boolean {
    if (!model.busy || (event.key != Key.Back && event.key != Key.Escape)) return false
    if (event.type == KeyEventType.KeyUp) model.cancelBusy()
    return true
}

/**
 * The page of one route. A page whose screen is not part of the build yet shows nothing; home
 * without a media source shows the add-source entry.
 */
@Composable
internal fun GlassButtonSceneBody(
    route: Route,
    backgroundAdjustment: BackgroundAdjustmentState,
    recentBackdrop: RecentBackdropState,
    stateHolder: SaveableStateHolder,
    onPlay: (MediaEntry, Boolean) -> Unit,
) {
    val model = LocalAppModel.current
    // A retained frame whose source went or changed is dropped.
    LaunchedEffect(model.sources) { recentBackdrop.prune(model.sources) }
    // A page without a media backdrop of its own shows the last one recorded, when it is retained.
    if (!ownsMediaBackdrop(route)) CompositionLocalProvider(LocalSettingsBackground provides (route == Route.Settings)) {
        RetainedPageBackdrop(recentBackdrop)
    }
    CompositionLocalProvider(LocalRecentBackdrop provides recentBackdrop) {
        stateHolder.SaveableStateProvider(key(route)) {
            when (route) {
                Route.Home -> if (model.sources.none { it.isMediaServer }) {
                    LazyColumn { item { AddSourcePrompt(model) } }
                } else {
                    HomeScreen(onPlay)
                }
                Route.Television -> LiveTvScreen(onPlay)
                Route.Cloud -> CloudScreen()
                is Route.Folder -> FolderScreen(route, onPlay)
                Route.Libraries -> LibrariesScreen()
                is Route.Library -> LibraryScreen(route.item, onPlay)
                // A cast member opened from a detail page has a person page of its own.
                is Route.Detail -> if (route.item.type == "Person") {
                    LaunchedEffect(route.item.key) {
                        model.loadPerson(route.item)
                        model.loadPersonWorks(route.item)
                    }
                    PersonScreen(route.item)
                } else {
                    MediaDetailContent(route.item, onPlay)
                }
                Route.Search -> SearchScreen(onPlay)
                // A background slider's adjustment lifts it over the preview, hiding the rest of the page.
                Route.Settings -> CompositionLocalProvider(LocalBackgroundAdjustment provides backgroundAdjustment) {
                    if (backgroundAdjustment.active) BackgroundAdjustmentBanner()
                    BackgroundAdjustmentHost(backgroundAdjustment) { SettingsScreen() }
                }
                else -> Unit
            }
        }
    }
}

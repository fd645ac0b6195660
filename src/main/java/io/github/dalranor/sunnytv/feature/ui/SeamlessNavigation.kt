/*
 * Hosts page navigation by animating between routes with AnimatedContent inside a
 * SharedTransitionLayout, using a plain crossfade unless the effective page transition mode is
 * "seamless". In seamless mode, media tiles call rememberSharedMediaBinding to register an origin
 * with the host's single SharedMediaNavigation and mark their bounds as shared. The destination
 * page then marks its whole Box with the same shared key, so the tile's bounds grow into the page.
 * The host publishes a SharedMediaPage through LocalSharedMediaPage, and the remember helpers read
 * it to reuse the tile's preview drawable and to restore focus on the page being returned to.
 * Outside seamless mode that local is null, so every helper returns null or false.
 */
package io.github.dalranor.sunnytv.feature.ui

import android.graphics.drawable.Drawable
import android.os.Build
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.BoundsTransform
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription

import io.github.dalranor.sunnytv.core.model.Artwork
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.PageTransitionPolicy
import io.github.dalranor.sunnytv.feature.Route
import io.github.dalranor.sunnytv.feature.key

import java.lang.ref.WeakReference

/**
 * Base duration in milliseconds, always passed through the current motion's duration() before use.
 */
private const val SeamlessDuration = 480

/**
 * A null observer means no frame reporting; the value is copied onto origins and into
 * SharedMediaPage.
 */
val LocalSharedTransitionObserver = staticCompositionLocalOf<((SharedTransitionFrame) -> Unit)?> { null }
/**
 * Invoked from a LaunchedEffect keyed on the running flag and the mode, so it fires on each change
 * of either, not on every frame.
 */
val LocalNavigationTransitionObserver = staticCompositionLocalOf<((Boolean) -> Unit)?> { null }
/**
 * Set on each page Box from activeRoute, so tests can find the page that has settled.
 */
val SharedPageActiveKey = SemanticsPropertyKey<Boolean>("SharedPageActive")
val SharedPageRunningKey = SemanticsPropertyKey<Boolean>("SharedPageRunning")
/**
 * One curve shared by every seamless tween, so the tile bounds, page bounds, fades and slides all
 * move in step.
 */
private val SeamlessEasing = CubicBezierEasing(0.20f, 0f, 0.20f, 1f)

@OptIn(ExperimentalSharedTransitionApi::class)
internal val LocalSharedMediaPage = compositionLocalOf<SharedMediaPage?> { null }
internal val LocalSharedMediaImage = compositionLocalOf<SharedMediaOrigin?> { null }

@Composable
fun rememberSharedArtworkPreview(item: MediaEntry, artworks: List<Artwork>? = null): Drawable? {
    val page = LocalSharedMediaPage.current
    val origin = page?.previewOrigin?.takeIf {
        // Passing null for artworks accepts any preview artwork; otherwise the captured artwork
        // must be in the list.
        it.itemKey == item.key && (artworks == null || it.previewArtwork in artworks)
    }
    val itemKey = item.key
    return remember(origin, itemKey) {
        origin?.preview?.get()?.let { drawable ->
            drawable.constantState?.newDrawable()?.mutate() ?: drawable
        }
    }
}

@Composable
fun rememberSharedReturnItem(id: String): MediaEntry? {
    val page = LocalSharedMediaPage.current ?: return null
    val returning = page.returnOrigin?.takeIf { it.focusId == id } ?: return null
    val item = returning.selectedItem?.get() ?: return null
    val resolvedSource = returning.selectedSource?.get() ?: return null
    val app = LocalAppModel.current
    // Returns null if the source was removed since selection, even though the item is still held.
    return if (resolvedSource in app.sources) item else null
}

@Composable
fun rememberSharedRowFocus(id: String): Boolean {
    val prefix = LocalSharedMediaPage.current?.returningFocusId
    return prefix != null && prefix.startsWith("$id:")
}

@Composable
fun rememberSharedReturnFocus(id: String): Boolean {
    return LocalSharedMediaPage.current?.returningFocusId == id
}

@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
internal fun rememberSharedMediaBinding(
    item: MediaEntry?,
    id: String,
    shape: Shape
): SharedMediaBinding? {
    val page = LocalSharedMediaPage.current ?: return null
    // && binds tighter than ||, so this returns null when item is null or all three artwork fields
    // are null.
    if (item == null || item.primary == null && item.backdrop == null && item.thumb == null) return null
    val app = LocalAppModel.current
    val density = LocalDensity.current
    val direction = LocalLayoutDirection.current
    // Keyed on page, id and item so recompositions reuse one origin object; viewport and observer
    // are refreshed on every composition by also.
    val origin = remember(page.navigation, page.page, id, item.key) {
        page.navigation.origin(page.page, id, item)
    }.also {
        it.viewport = page.navigation.viewport
        it.observer = page.observer
    }
    // Keyed on origin.key, the same key the destination page uses, which is what pairs the tile
    // with the page.
    val state = page.scope.rememberSharedContentState(origin.key)
    val enter = fadeIn(tween(page.duration, 0, SeamlessEasing))
    val exit = fadeOut(tween(page.duration, 0, SeamlessEasing))
    val bounds = BoundsTransform { _, _ -> tween(page.duration, 0, SeamlessEasing) }
    val modifier = with(page.scope) {
        Modifier.sharedBounds(
            sharedContentState = state,
            animatedVisibilityScope = page.visibility,
            enter = enter,
            exit = exit,
            boundsTransform = bounds,
            resizeMode = SharedTransitionScope.ResizeMode.ScaleToBounds(ContentScale.Crop, Alignment.Center),
            clipInOverlayDuringTransition = origin.clip
        )
    }
        .onGloballyPositioned { coordinates ->
            if (!page.scope.isTransitionActive) {
                origin.bounds = coordinates.boundsInRoot()
                // Only rounded outlines give a radius, and only the top-left x is used; a
                // rectangle or generic outline yields 0f. For example, a 12dp rounded shape at
                // density 2 gives 24f.
                origin.cornerRadiusPx = (shape.createOutline(
                    Size(coordinates.size.width.toFloat(), coordinates.size.height.toFloat()),
                    direction,
                    density
                ) as? Outline.Rounded)?.roundRect?.topLeftCornerRadius?.x ?: 0f
            }
        }
    // Focus memory and the weakly held source are set before select() so the origin already
    // carries them when navigation reads it.
    val onClick = {
        app.focusMemory[page.page] = id
        val source = app.sources.firstOrNull { it.id == item.sourceId }
        origin.selectedSource = source?.let(::WeakReference)
        page.navigation.select(origin, item)
    }
    return SharedMediaBinding(modifier, origin, onClick)
}

private fun transitionDirection(
    initial: Route,
    target: Route,
    navigation: SharedMediaNavigation
): Int {
    // Treated as going back when the initial route's destination origin belongs to the target
    // page.
    val returning = navigation.destination(initial)?.page == key(target)
    if (returning) return -1
    val order = listOf(Route.Home, Route.Libraries, Route.Television, Route.Search, Route.Settings, Route.Cloud)
    val start = order.indexOf(initial)
    val end = order.indexOf(target)
    // Moving left in tab order gives -1: Settings (4) to Home (0) gives -1, and a route outside
    // the list gives 1.
    return if (start >= 0 && end >= 0 && end < start) -1 else 1
}

@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun PageNavigationHost(
    route: Route,
    content: @Composable (Route, Boolean) -> Unit
) {
    val app = LocalAppModel.current
    val motion = LocalMotion.current
    val mode = PageTransitionPolicy.effective(app.settings, app.app.lean(app.settings))
    // Remembered for the host's lifetime; tiles and pages all share this instance.
    val navigation = remember { SharedMediaNavigation() }
    val navigationObserver = LocalNavigationTransitionObserver.current
    val frameObserver = LocalSharedTransitionObserver.current
    // Updated-state holders let transitionSpec and content read the latest mode, motion and
    // content without rebuilding the transition.
    val currentMode = rememberUpdatedState(mode)
    val currentMotion = rememberUpdatedState(motion)
    val currentContent = rememberUpdatedState(content)
    // Each size change becomes the navigation viewport that origins and the glass check read.
    SharedTransitionLayout(
        modifier = androidx.compose.ui.Modifier
            .fillMaxSize()
            .onSizeChanged { size -> navigation.resize(Size(size.width.toFloat(), size.height.toFloat())) }
    ) {
        val transition = updateTransition(route, label = "page-navigation")
        // Also counts a pending target and an active shared-element overlay, not only the running
        // animation.
        val transitionRunning = transition.currentState != transition.targetState || transition.isRunning || isTransitionActive
        LaunchedEffect(transitionRunning, mode) { navigationObserver?.invoke(transitionRunning) }
        // Recomputed each recomposition from the current and target routes and read lazily inside
        // content.
        val returnOrigin = rememberUpdatedState(navigation.returning(transition.currentState, transition.targetState))
        transition.AnimatedContent(
            modifier = androidx.compose.ui.Modifier
                .fillMaxSize()
                .testTag("transition:host")
                .semantics { stateDescription = "$mode:${if (transitionRunning) "running" else "idle"}" },
            transitionSpec = {
                val current = currentMotion.value
                if (currentMode.value != "seamless") {
                    (fadeIn(current.fade(400)) togetherWith fadeOut(current.fade(400))) using null
                } else {
                    val duration = current.duration(SeamlessDuration)
                    val direction = transitionDirection(initialState, targetState, navigation)
                    val entering = fadeIn(tween(duration, easing = SeamlessEasing)) +
                        slideInHorizontally(tween(duration, easing = SeamlessEasing)) {
                            // Slide offset is width/30, at least 1px; at 1920px wide the page
                            // enters 64px from the right when direction is 1.
                            direction * (it / 30).coerceAtLeast(1)
                        } + scaleIn(tween(duration, easing = SeamlessEasing), initialScale = 0.985f)
                    // The exit moves width/40 the other way, which is 48px at 1920px, so the
                    // outgoing page drifts less than the incoming one.
                    val exiting = fadeOut(tween(duration, easing = SeamlessEasing)) +
                        slideOutHorizontally(tween(duration, easing = SeamlessEasing)) {
                            -direction * (it / 40).coerceAtLeast(1)
                        }
                    (entering togetherWith exiting) using null
                }
            },
            contentKey = { key(it) }
        ) { displayedRoute ->
            val seamless = currentMode.value == "seamless"
            val duration = currentMotion.value.duration(SeamlessDuration)
            val returning = returnOrigin.value
            // Present only in seamless mode when navigation knows an origin for this route.
            val activeOrigin = (if (seamless) navigation.destination(displayedRoute) else null)?.apply {
                viewport = navigation.viewport
                observer = frameObserver
            }
            val liveRunning = transition.currentState != transition.targetState || transition.isRunning || isTransitionActive
            // In crossfade mode the current route is active at once; in seamless mode it waits
            // until nothing is running.
            val activeRoute = displayedRoute == app.route && (!seamless || !liveRunning)
            val pageModifier = if (activeOrigin == null) {
                Modifier
            } else {
                // Shares origin.key with the tile binding so this page's bounds animate from the
                // tile's.
                val state = rememberSharedContentState(activeOrigin.key)
                val enter = fadeIn(tween(duration, easing = SeamlessEasing))
                val exit = fadeOut(tween(duration, easing = SeamlessEasing))
                val bounds = BoundsTransform { _, _ -> tween(duration, easing = SeamlessEasing) }
                Modifier.sharedBounds(
                    sharedContentState = state,
                    animatedVisibilityScope = this,
                    enter = enter,
                    exit = exit,
                    boundsTransform = bounds,
                    resizeMode = SharedTransitionScope.ResizeMode.ScaleToBounds(ContentScale.Crop, Alignment.Center),
                    clipInOverlayDuringTransition = activeOrigin.clip
                )
            }
            val sharedPageModel = if (seamless) {
                val itemKey = key(displayedRoute)
                // Rebuilt when any key changes; the return focus and origin are passed only to the
                // page being returned to.
                remember(this@SharedTransitionLayout, this@AnimatedContent, itemKey, duration, returning, frameObserver, activeOrigin) {
                    SharedMediaPage(
                        this@SharedTransitionLayout,
                        this@AnimatedContent,
                        navigation,
                        itemKey,
                        duration,
                        returning?.takeIf { it.page == key(displayedRoute) }?.focusId,
                        frameObserver,
                        activeOrigin,
                        returning?.takeIf { it.page == key(displayedRoute) }
                    )
                }
            } else null
            CompositionLocalProvider(LocalSharedMediaPage provides sharedPageModel) {
                // Offscreen compositing only for the glass material within a bounded viewport area
                val pageGraphics = if (
                    activeOrigin == null || Build.VERSION.SDK_INT < 33 ||
                    navigation.viewport.width * navigation.viewport.height !in 1f..3_686_400f ||
                    LocalNativeAppearance.current.material != "glass"
                ) {
                    Modifier
                } else {
                    // The area limit allows 1920×1080 (2,073,600) and 2560×1440 (3,686,400) but
                    // not 3840×2160, and an unmeasured zero viewport fails the check.
                    Modifier.graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                }
                Box(
                    Modifier
                        .fillMaxSize()
                        .then(pageModifier)
                        .then(pageGraphics)
                        .testTag("page:${key(displayedRoute)}")
                        .semantics {
                            set(SharedPageActiveKey, activeRoute)
                            set(SharedPageRunningKey, liveRunning)
                        }
                ) {
                    // During a transition both outgoing and incoming routes are composed here,
                    // each with its own activeRoute flag.
                    currentContent.value(displayedRoute, activeRoute)
                }
            }
        }
    }
}

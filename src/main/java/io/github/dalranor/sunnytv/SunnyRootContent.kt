/*
 * Builds the app's root screen: invoke lays out one full-screen Box holding the routed page, a
 * fading navigation bar, a brand icon, and overlays for the busy state, messages, item actions,
 * delete confirmation and the exit prompt. The class keeps every input in read-only fields, so new
 * inputs need a new instance. Key events reach the outer preview handler first, then the inner
 * one, and bubble back to the outer onKeyEvent only if nothing inside consumes them. Children
 * declared later in the Box draw above earlier ones, so the exit prompt sits on top.
 */
package io.github.dalranor.sunnytv

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.core.model.BackExitPolicy
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.feature.AppModel
import io.github.dalranor.sunnytv.feature.Route
import io.github.dalranor.sunnytv.feature.ui.BackgroundAdjustmentState
import io.github.dalranor.sunnytv.feature.ui.GlassBackdrop
import io.github.dalranor.sunnytv.feature.ui.ItemActionSheet
import io.github.dalranor.sunnytv.feature.ui.ItemDeleteConfirm
import io.github.dalranor.sunnytv.feature.ui.LocalTopInset
import io.github.dalranor.sunnytv.feature.ui.MessageDialog
import io.github.dalranor.sunnytv.feature.ui.MotionTokens
import io.github.dalranor.sunnytv.feature.ui.NavigationBridge
import io.github.dalranor.sunnytv.feature.ui.PageNavigationHost
import io.github.dalranor.sunnytv.feature.ui.RecentBackdropState
import io.github.dalranor.sunnytv.feature.ui.SunnyColors
import io.github.dalranor.sunnytv.feature.ui.SunnyText
import io.github.dalranor.sunnytv.feature.ui.TvFocusMotion
import io.github.dalranor.sunnytv.feature.ui.captureGlassBackdrop
import kotlinx.coroutines.CoroutineScope

/**
 * backgroundAdjustment and exitPromptState go both to the key handlers and to the overlay
 * conditions below, so key handling and drawing read the same state objects.
 */
internal class SunnyRootContent(
    private val inputMotion: TvFocusMotion,
    private val handleBack: () -> Unit,
    private val exitPolicy: BackExitPolicy,
    private val navAtBottom: Boolean,
    private val bridge: NavigationBridge,
    private val model: AppModel,
    private val focus: FocusManager,
    private val scope: CoroutineScope,
    private val backgroundAdjustment: BackgroundAdjustmentState,
    private val exitPromptState: MutableState<Boolean>,
    private val navVisible: Boolean,
    private val glassBackdrop: GlassBackdrop,
    private val bottomSafeInset: Float,
    private val motion: MotionTokens,
    private val phonePortrait: Boolean,
    private val bottomNavSpace: Float,
    private val route: Route,
    private val recentBackdrop: RecentBackdropState,
    private val stateHolder: SaveableStateHolder,
    private val onPlay: (MediaEntry, Boolean) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Each remember keeps one handler lambda across recompositions and rebuilds it only when
        // one of its listed keys changes.
        Box(
            Modifier
                .fillMaxSize()
                .background(SunnyColors.background)
                .onPreviewKeyEvent(remember(inputMotion, handleBack, exitPolicy) { { event -> handlePreviewKey(inputMotion, handleBack, exitPolicy, backgroundAdjustment, exitPromptState, event) } })
                .onKeyEvent(remember(navAtBottom, bridge, model, focus, navVisible, scope) { { event -> handleKeyEvent(navAtBottom, bridge, model, focus, navVisible, scope, event) } }),
        ) {
            // This Box captures what it draws into glassBackdrop, so the navigation overlay, a
            // sibling drawn after it, can use that capture. Its preview handler runs after the
            // outer one.
            Box(
                Modifier
                    .fillMaxSize()
                    .captureGlassBackdrop(glassBackdrop)
                    .onPreviewKeyEvent(remember(model) { { event -> handleBackdropKey(model, event) } }),
            ) {
                // A new VisibleRouteContent is built on every call and invoked at once with the
                // route and ready flag that the host passes in.
                PageNavigationHost(route = route) { visibleRoute, ready -> VisibleRouteContent(route, bridge, navAtBottom, phonePortrait, backgroundAdjustment, recentBackdrop, stateHolder, onPlay)(visibleRoute, ready) }
            }
            // The bar is aligned to the bottom or the top depending on navAtBottom, and the
            // bottomSafeInset padding applies in both cases. While background adjustment is
            // active, drawWithContent skips drawing but the bar stays laid out.
            AnimatedVisibility(
                visible = navVisible,
                modifier = Modifier
                    .align(if (navAtBottom) Alignment.BottomCenter else Alignment.TopCenter)
                    .padding(bottom = bottomSafeInset.dp)
                    .drawWithContent { if (!backgroundAdjustment.active) drawContent() },
                enter = fadeIn(motion.fade(300)),
                exit = fadeOut(motion.fade(300)),
            ) { NavVisibleOverlay(navVisible, backgroundAdjustment, glassBackdrop, bridge, navAtBottom)(this) }
            // The brand icon shows only in phone portrait with a bottom bar. Its top padding is
            // the top inset plus 19dp, so a 24dp inset gives 43dp.
            if (phonePortrait && navAtBottom && !backgroundAdjustment.active) {
                Image(
                    painter = painterResource(if (model.settings.darkTheme) R.drawable.ic_sun_brand else R.drawable.ic_sun_brand_light),
                    contentDescription = "SunnyTV",
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 18.dp, top = LocalTopInset.current + 19.dp)
                        .size(30.dp),
                )
            }
            // The padding before background acts as an outer margin above the bar space, and the
            // padding after it is inner spacing inside the filled surface.
            if (model.busy) SunnyText("正在连接媒体…  返回可取消", Modifier.align(Alignment.BottomCenter).padding(bottom = bottomNavSpace.dp).padding(18.dp).background(SunnyColors.surface).padding(15.dp), SunnyColors.accent, 14.sp)
            // Dismissing sets message to an empty string, which fails the isNotEmpty check and
            // removes the dialog.
            if (model.message.isNotEmpty()) MessageDialog(model.message, { model.message = "" })
            // The sheet stays composed while actionTarget is non-null, and itemActions is
            // evaluated again on every recomposition.
            model.actionTarget?.let { item ->
                val actions = model.itemActions(item)
                ItemActionSheet(
                    item = item,
                    actions = actions,
                    onAction = { action -> model.runAction(action, item) },
                    onDelete = { model.requestDelete(item) },
                    onDismiss = { model.dismissItemActions() },
                )
            }
            // The source name comes from the first source whose id matches. If no source matches,
            // it is an empty string. The deleting flag is true only while deletingItemKey equals
            // this item's key.
            model.pendingDelete?.let { item ->
                ItemDeleteConfirm(
                    sourceName = model.sources.firstOrNull { it.id == item.sourceId }?.name.orEmpty(),
                    item = item,
                    onConfirm = { model.confirmDelete(item) },
                    onDismiss = { model.cancelDelete() },
                    deleting = model.deletingItemKey == item.key,
                )
            }
            // The prompt sits 36dp above the bottom bar space and is declared last, so it draws
            // over every other overlay.
            if (exitPromptState.value) SunnyText("再按一次返回退出软件", Modifier.align(Alignment.BottomCenter).padding(bottom = 36.dp + bottomNavSpace.dp).background(Color.Black.copy(alpha = 0.88f), RoundedCornerShape(16.dp)).padding(horizontal = 24.dp, vertical = 14.dp), Color.White)
        }
    }

}

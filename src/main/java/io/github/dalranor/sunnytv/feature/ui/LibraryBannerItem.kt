/*
 * Produces the content lambda for the banner cell at the top of the library lazy grid, wrapping
 * LibraryHero in a clipped Box. The Box wires up focus and input: heroEntry lets other code move
 * focus here, a remembered handler from toolsKeyHandler previews key events, and gridFocusTarget
 * registers the cell with gridFocus. pullDownOnBanner is enabled on handset or touch-first devices
 * and refreshes the carousel only when the grid sits at item 0 with offset 0 and no refresh is
 * already running. The hero's onEnterTools callback takes the same scope, tool-state flags,
 * motion, gridState and sortEntry as the key handler.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.Dp

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.feature.AppModel

import kotlinx.coroutines.CoroutineScope

/**
 * 影库页网格中的 banner 项：轮播 hero，可下拉刷新轮播、进入顶栏工具区。
 */
internal fun LibraryBannerItem(
    heroEntry: FocusRequester,
    scope: CoroutineScope,
    toolsSettling: MutableState<Boolean>,
    toolsTopInsetPx: Int,
    motion: MotionTokens,
    gridState: LazyGridState,
    sortEntry: FocusRequester,
    gridFocus: GridFocusNavigator,
    model: AppModel,
    library: MediaEntry,
    toolsEntering: MutableState<Boolean>,
    bannerPortrait: Boolean,
    hero: MediaEntry,
    carousel: List<MediaEntry>,
    heroSelected: MutableIntState,
    candidate: MutableState<MediaEntry?>,
    onPlay: (MediaEntry, Boolean) -> Unit,
    bannerHeight: Dp,
): @Composable LazyGridItemScope.() -> Unit = {
    val modifier =
        Modifier
            .clipToBounds()
            .focusRequester(heroEntry)
            .onPreviewKeyEvent(
                remember(scope, toolsSettling, toolsTopInsetPx, motion, gridState, sortEntry) {
                    // Remembering the handler keyed on these inputs gives onPreviewKeyEvent the
                    // same lambda across recompositions until one of the keys changes.
                    toolsKeyHandler(
                        scope, toolsEntering, toolsSettling, toolsTopInsetPx, motion, gridState, sortEntry
                    )
                }
            )
            .gridFocusTarget(gridFocus, 0, null, 1)
            // 下拉刷新轮播：仅手机或触屏优先时启用，且网格须停在最顶端
            .pullDownOnBanner(
                enabled = LocalHandset.current || LocalTouchFirst.current,
                atTop = remember(gridState) {
                    { gridState.firstVisibleItemIndex == 0 && gridState.firstVisibleItemScrollOffset == 0 }
                },
                onRefresh = remember(model, library) {
                    { if (!model.carouselRefreshing) model.refreshLibraryCarousel(library) }
                }
            )
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The hero content below reads bannerPortrait through LocalBannerPortrait rather than as a
        // parameter.
        CompositionLocalProvider(LocalBannerPortrait provides bannerPortrait) {
            // onHeroSelect stores any index but updates candidate only when the index is inside
            // the carousel: with three entries, i = 5 sets heroSelected to 5 and leaves candidate
            // unchanged.
            LibraryHero(
                library = library,
                hero = hero,
                carousel = carousel,
                heroSelected = heroSelected.intValue,
                onHeroSelect = remember(heroSelected, carousel, candidate) {
                    { i -> heroSelected.intValue = i; carousel.getOrNull(i)?.let { candidate.value = it } }
                },
                onPlay = onPlay,
                onEnterTools = remember(scope, toolsSettling, toolsTopInsetPx, motion, gridState, sortEntry) {
                    { libraryEnterTools(scope, toolsEntering, toolsSettling, toolsTopInsetPx, motion, gridState, sortEntry) }
                },
                backdropHeight = bannerHeight
            )
        }
    }
}

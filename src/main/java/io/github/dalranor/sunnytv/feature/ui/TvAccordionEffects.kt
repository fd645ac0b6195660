package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import io.github.dalranor.sunnytv.core.model.MediaEntry

/**
 * When focus has left the row on an active page, the row springs back from any return offset and
 * its highlight goes back to the first tile of the window, dropping a focus still waiting.
 */
internal suspend fun rowFocusEffect(
    navigator: HomeFocusNavigator?,
    viewportWidth: Animatable<Float, AnimationVector1D>,
    motion: TvFocusMotion,
    tokens: MotionTokens,
    normalWidth: Dp,
    gap: Dp,
    pageActive: State<Boolean>,
    rowFocused: MutableState<Boolean>,
    sharedRowFocus: State<Boolean>,
    visibleStart: MutableIntState,
    visualSelectedIndex: MutableIntState,
    currentOnSelect: State<(Int) -> Unit>,
    pendingFocusIndex: MutableState<Int?>,
) {
    if (!pageActive.value || rowFocused.value || sharedRowFocus.value || navigator?.moving == true) return
    if (viewportWidth.value != 0f) viewportWidth.animateTo(0f, tokens.spring())
    if (visualSelectedIndex.intValue != visibleStart.intValue) {
        visualSelectedIndex.intValue = visibleStart.intValue
        pendingFocusIndex.value = null
    }
}

/** Focuses the tile a selection waits for once the window has moved to it. */
internal suspend fun pendingEffect(
    entries: List<MediaEntry>,
    moreRequester: FocusRequester,
    itemRequesters: List<FocusRequester>,
    pendingFocusIndex: MutableState<Int?>,
    visibleStart: MutableIntState,
) = focusPendingSelection(entries, moreRequester, itemRequesters, pendingFocusIndex, visibleStart)

/** Widens the selected tile and slides the row to reveal the "all" tile once moves settle. */
internal suspend fun revealEffect(
    navigator: HomeFocusNavigator?,
    focusExpansionEnabled: Boolean,
    selectedEntryIndex: Int,
    itemFlags: List<Animatable<Float, AnimationVector1D>>,
    tokens: MotionTokens,
    rowFocused: MutableState<Boolean>,
    flagStateKey: MutableIntState,
    moreFlag: Animatable<Float, AnimationVector1D>,
    revealOffset: Float,
    focusedVisibleIndex: Int,
) = collectExpansion(
    navigator, focusExpansionEnabled, selectedEntryIndex, itemFlags, tokens, rowFocused, flagStateKey,
    moreFlag, revealOffset, focusedVisibleIndex,
)

/** Lays the row's tiles out from their widening flags, shifted by the reveal and return offsets. */
internal fun shelfMeasurePolicy(
    density: Density,
    visibleItemCount: Int,
    cardHeight: Dp,
    gap: Dp,
    shadowGutter: Dp,
    shadowTopGutter: Dp,
    minimumWidth: Dp,
    maximumWide: Dp,
    itemFlags: List<Animatable<Float, AnimationVector1D>>,
    moreWidth: Dp,
    moreFlag: Animatable<Float, AnimationVector1D>,
    viewportWidth: Animatable<Float, AnimationVector1D>,
): MeasurePolicy = TvAccordionSlotsMeasurePolicy(
    density, visibleItemCount, cardHeight, gap, shadowGutter, shadowTopGutter, minimumWidth, maximumWide,
    itemFlags, moreWidth, moreFlag, viewportWidth,
)

/*
 * Scrolls a lazy list or lazy grid in steps until a target item is on screen. Each step reads the
 * current layout. If the item is visible, the scroll distance comes from its offset, either pinned
 * to `top` or computed by `ViewportPolicy.reveal`. If not, the code jumps toward it by a fixed
 * amount. Scrolling is animated when `motion.enabled` is set, else immediate.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.withFrameNanos
import io.github.dalranor.sunnytv.core.model.ViewportPolicy
import kotlin.math.abs

internal suspend fun LazyListState.revealItem(
    index: Int,
    motion: MotionTokens,
    top: Float = 0f,
    alignTop: Boolean = false,
) {
    // An out-of-range index returns without scrolling, and so does an empty list, where
    // `totalItemsCount` is 0.
    if (index < 0 || index >= layoutInfo.totalItemsCount) return
    // Scroll toward the item for at most 24 steps; stop once it has been visible for one step.
    repeat(24) {
        // Layout is read again on every step because the previous scroll changed it.
        val info = layoutInfo
        val visible = info.visibleItemsInfo.firstOrNull { it.index == index }
        val delta = if (visible != null) {
            if (alignTop) {
                (visible.offset - top)
            } else ViewportPolicy.reveal(
                offset = visible.offset.toFloat(),
                size = visible.size.toFloat(),
                top = top,
                bottom = info.viewportEndOffset.toFloat(),
            ).toFloat()
        } else {
            // Jump 0.7 of the viewport below `top`, at least 1 px; for example, a viewport of
            // 0..1000 with `top` 100 gives 900 * 0.7 = 630 px.
            val first = info.visibleItemsInfo.firstOrNull()?.index ?: 0
            val direction = if (index < first) -1f else 1f
            (info.viewportEndOffset - info.viewportStartOffset.coerceAtLeast(top.toInt()))
                .coerceAtLeast(1) * direction * 0.7f
        }
        // A delta under half a pixel means the item is already in place.
        if (abs(delta) < 0.5f) return
        val consumed = if (motion.enabled) {
            animateScrollBy(delta, motion.fade(360))
        } else {
            scrollBy(delta)
        }
        // Nothing consumed means the scroll reached an edge, so further steps would not move.
        if (abs(consumed) < 0.5f) return
        // Waits one frame so `layoutInfo` shows the new position before the next step.
        withFrameNanos { }
        if (visible != null) return
    }
}

internal suspend fun LazyGridState.revealItem(
    index: Int,
    motion: MotionTokens,
    top: Float = 0f,
    alignTop: Boolean = false,
) {
    if (index < 0 || index >= layoutInfo.totalItemsCount) return
    // Scroll toward the item for at most 24 steps; stop once it has been visible for one step.
    repeat(24) {
        val info = layoutInfo
        val visible = info.visibleItemsInfo.firstOrNull { it.index == index }
        val delta = if (visible != null) {
            // Row pitch is item height plus spacing, passed to `reveal` as its row step.
            val lineHeight = visible.size.height + info.mainAxisItemSpacing
            if (alignTop) {
                (visible.offset.y - top)
            } else {
                ViewportPolicy.reveal(
                    offset = visible.offset.y.toFloat(),
                    size = visible.size.height.toFloat(),
                    top = top,
                    bottom = info.viewportEndOffset.toFloat(),
                    rowStep = lineHeight.toFloat(),
                ).toFloat()
            }
        } else {
            val first = info.visibleItemsInfo.firstOrNull()?.index ?: 0
            val direction = if (index < first) -1f else 1f
            val pageItem = if (direction > 0) info.visibleItemsInfo.lastOrNull() else info.visibleItemsInfo.firstOrNull()
            // Jump one row, sized by the edge item in the scroll direction, or by 160 when none is
            // visible; for example, height 200 plus spacing 16 gives 216 px.
            val lineHeight = (pageItem?.size?.height ?: 160) + info.mainAxisItemSpacing
            lineHeight.toFloat() * direction
        }
        if (abs(delta) < 0.5f) return
        val consumed = if (motion.enabled) {
            animateScrollBy(delta, motion.fade(360))
        } else {
            scrollBy(delta)
        }
        if (abs(consumed) < 0.5f) return
        withFrameNanos { }
        if (visible != null) return
    }
}

/*
 * Waits on the navigator's moving flag and, each time movement stops, records which artwork is
 * expanded and springs the slot weights and offset to their targets.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest

// 选中槽位扩宽动画：导航停止移动后，弹簧过渡到目标态。
internal suspend fun collectExpansion(
    homeNavigator: HomeFocusNavigator?,
    expandOnFocus: Boolean,
    expanded: Int,
    weights: List<Animatable<Float, AnimationVector1D>>,
    motion: MotionTokens,
    rowFocused: MutableState<Boolean>,
    artworkExpanded: MutableIntState,
    offset: Animatable<Float, AnimationVector1D>,
    targetOffset: Float,
    expandedSlot: Int,
) {
    // A null navigator counts as not moving, so expansion runs once and movement never triggers it
    // again.
    snapshotFlow { homeNavigator?.moving == true }.collectLatest { moving ->
        // 移动期间不动画，停下后再按焦点状态展开或收起。
        if (moving) return@collectLatest
        // -1 means no expanded artwork, used when focus expansion is off or the row lacks focus.
        artworkExpanded.intValue = if (expandOnFocus && rowFocused.value) expanded else -1
        val spec: FiniteAnimationSpec<Float> = motion.spring()
        // This suspends until all launched animations end, so a new emission cancels them
        // together.
        coroutineScope {
            animateSlots(weights, offset, targetOffset, expandedSlot, spec, motion)
        }
    }
}

/*
 * Animates each slot weight toward 1 for expandedSlot and 0 for the rest, and the offset toward
 * targetOffset, each in its own launched child coroutine so they run in parallel.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FiniteAnimationSpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 各槽位权重与整体偏移朝目标值动画：展开槽为 1，其余为 0。
internal fun CoroutineScope.animateSlots(
    weights: List<Animatable<Float, AnimationVector1D>>,
    offset: Animatable<Float, AnimationVector1D>,
    targetOffset: Float,
    expandedSlot: Int,
    spec: FiniteAnimationSpec<Float>,
    motion: MotionTokens,
) {
    weights.forEachIndexed { index, weight ->
        val target = if (index == expandedSlot) 1f else 0f
        // Weights already at their target start no animation; an expandedSlot of -1 matches no
        // index, so every weight goes to 0.
        if (weight.value != target) launch { weight.animateTo(target, spec) }
    }
    if (offset.value != targetOffset) launch { offset.animateTo(targetOffset, motion.spring()) }
}

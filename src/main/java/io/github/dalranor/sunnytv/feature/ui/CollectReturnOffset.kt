/*
 * Once navigation stops moving, and only while resetAllowed is true, springs returnOffset to 0 or,
 * for LeaveRestore, to narrow + gap. Then, unless selection is retained, it restores
 * visualSelected to start and clears the pending focus.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.collectLatest

// 导航停止移动后的返回偏移动画：按焦点位置与保留模式归位或保位。
internal suspend fun collectReturnOffset(
    homeNavigator: HomeFocusNavigator?,
    returnOffset: Animatable<Float, AnimationVector1D>,
    axis: TvFocusMotion,
    motion: MotionTokens,
    narrow: Float,
    gap: Float,
    resetAllowed: State<Boolean>,
    rowFocused: MutableState<Boolean>,
    retainSelection: State<Boolean>,
    start: MutableIntState,
    visualSelected: MutableIntState,
    latestOnSelect: State<(Int) -> Unit>,
    pending: MutableState<Int?>,
) {
    // collectLatest cancels an unfinished return animation when moving turns true again, so the
    // offset stays where it stopped.
    snapshotFlow { homeNavigator?.moving == true }.collectLatest { moving ->
        if (!moving && resetAllowed.value) {
            // DPAD 焦点仍在本行内 → 不回拨；焦点真正离开才归位。
            if (axis == TvFocusMotion.DPAD && rowFocused.value) return@collectLatest
            // 按模式定归位量：保留/即时收起归零，闪现退一格。
            val immediate = retainSelection.value ||
                motion.focusAdaptiveAvoidance == FocusAdaptiveAvoidance.IMMEDIATE
            val flash = motion.focusAdaptiveAvoidance is FocusAdaptiveAvoidance.LeaveRestore
            // immediate is checked first, so LeaveRestore with retainSelection still targets 0.
            val target = when {
                immediate -> 0f
                flash -> narrow + gap
                else -> 0f
            }
            // With narrow 120 and gap 16 the target is 136; this branch runs only if 136 is not
            // already the target, and otherwise the else path springs smoothly.
            if (flash && target != returnOffset.targetValue) {
                // 闪现两步：偏移尚未收回时先弹回原位，再回弹到目标。
                visualSelected.intValue = -1
                // Hiding the selection while an offset above 0.5 springs back to 0, then showing
                // start again, produces the flash.
                if (returnOffset.value > 0.5f) {
                    returnOffset.animateTo(0f, motion.smoothSpring())
                }
                visualSelected.intValue = start.intValue
                returnOffset.animateTo(target, motion.returnSpringSpec())
            } else {
                returnOffset.animateTo(target, motion.smoothSpring())
            }
            // 未保留选中时把视觉选中恢复到锚点，并清掉待恢复的焦点。
            if (!retainSelection.value && visualSelected.intValue != start.intValue) {
                visualSelected.intValue = start.intValue
                pending.value = null
            }
        }
    }
}

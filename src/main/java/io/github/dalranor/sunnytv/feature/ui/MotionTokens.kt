/*
 * Turns one speed setting into Compose animation specs, with durations and spring stiffness
 * computed by MotionPolicy from that speed.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

import io.github.dalranor.sunnytv.core.model.MotionPolicy

/** Motion specs scaled by an animation speed; a speed of 0 disables animation. */
data class MotionTokens(val speed: Float = 1f) {
    val enabled get() = speed > 0f
    fun duration(ms: Int) = MotionPolicy.duration(ms, speed)
    /**
     * A damping ratio of 1 is critical damping, so the spring settles without overshoot; at speed
     * 0 it snaps at once.
     */
    fun <T> spring(): FiniteAnimationSpec<T> =
        if (enabled) spring(dampingRatio = 1f, stiffness = MotionPolicy.stiffness(speed)) else snap()
    /**
     * The tween length comes from duration, so it follows the same speed scaling.
     */
    fun <T> fade(ms: Int = 300): TweenSpec<T> =
        tween(duration(ms), easing = CubicBezierEasing(.23f, 1f, .32f, 1f))
}

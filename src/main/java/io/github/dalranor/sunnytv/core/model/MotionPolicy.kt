package io.github.dalranor.sunnytv.core.model

import kotlin.math.roundToInt

/** Animation speed: 1 is the normal pace, higher is faster, 0 turns animation off. */
object MotionPolicy {
    const val MAX_SPEED = 2f

    /** Spring stiffness at speed 1 (Compose's medium-low stiffness). */
    private const val BASE_STIFFNESS = 400f

    /**
     * NaN or infinite stored values use the normal speed; the rest are clamped to 0..MAX_SPEED.
     */
    fun speed(settings: AppSettings): Float =
        settings.animationSpeed.takeIf { it.isFinite() }?.coerceIn(0f, MAX_SPEED) ?: 1f

    fun label(speed: Float): String =
        if (speed <= 0f) "关闭动画" else "${(speed * 100).roundToInt()}%"

    /** Durations shrink as speed grows, e.g. 300 ms at speed 1.5 gives 200 ms; off gives 0. */
    fun duration(ms: Int, speed: Float): Int =
        if (speed <= 0f) 0 else (ms / speed).roundToInt()

    /**
     * A spring settles in time proportional to 1/sqrt(stiffness), so stiffness grows with the
     * square of the speed.
     */
    fun stiffness(speed: Float): Float = BASE_STIFFNESS * speed * speed
}

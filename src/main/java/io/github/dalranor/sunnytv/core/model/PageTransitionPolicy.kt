/*
 * Decides which page transition runs for the given AppSettings and supplies its label and
 * description text. effective returns OFF when MotionPolicy speed is zero or less, otherwise the
 * normalized style, turning SEAMLESS into FADE under low load.
 */
package io.github.dalranor.sunnytv.core.model

object PageTransitionPolicy {
    const val OFF = "off"
    const val FADE = "fade"
    const val SEAMLESS = "seamless"

    val styles: List<Pair<String, String>> = listOf(
        FADE to "淡入淡出",
        SEAMLESS to "一镜到底 / 无缝转场",
    )

    /**
     * OFF and unknown values both normalize to FADE.
     */
    fun normalize(value: String): String = when (value) {
        SEAMLESS -> SEAMLESS
        else -> FADE
    }

    fun label(value: String): String {
        if (value == OFF) return "关闭动画"
        // first cannot throw, because normalize only yields ids listed in styles.
        return styles.first { it.first == normalize(value) }.second
    }

    fun effective(settings: AppSettings, lowLoad: Boolean = false): String {
        if (MotionPolicy.speed(settings) <= 0f) return OFF
        val style = normalize(settings.pageTransitionStyle)
        return if (style == SEAMLESS && (lowLoad || settings.performanceMode == "low")) FADE else style
    }

    fun description(settings: AppSettings, lowLoad: Boolean = false): String = when (effective(settings, lowLoad)) {
        OFF -> "页面动画已关闭；转场偏好仍保留。"
        SEAMLESS -> "当前使用一镜到底 / 无缝转场，沿用所选动画速度。"
        else -> if (normalize(settings.pageTransitionStyle) == SEAMLESS) {
            "低负载模式下使用淡入淡出；无缝转场偏好仍保留。"
        } else "当前使用淡入淡出，沿用所选动画速度。"
    }
}

package io.github.dalranor.sunnytv.core.model

/** Choices for how plain (non-ASS) subtitles look. Ids are the stored setting values. */
object SubtitleAppearance {
    val scaleNames = Presentation.uiScaleNames
    private val scales = floatArrayOf(0.8f, 0.9f, 1f, 1.15f, 1.3f)

    val edges = listOf("outline" to "描边", "shadow" to "阴影", "none" to "无")
    val positions = listOf("bottom" to "标准（底部）", "raised" to "稍高", "high" to "较高")
    val backgrounds = listOf("translucent" to "半透明黑", "none" to "无背景", "solid" to "纯黑")

    /** Text size factor; levels out of range are clamped, so -1 gives 0.8 and 9 gives 1.3. */
    fun scale(level: Int): Float = scales[level.coerceIn(scales.indices)]
}

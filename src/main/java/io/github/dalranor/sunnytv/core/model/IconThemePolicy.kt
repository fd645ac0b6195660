/*
 * Lists the four selectable icon themes and maps any unknown or null id to the solid default.
 */
package io.github.dalranor.sunnytv.core.model

object IconThemePolicy {
    const val DEFAULT = "solid"

    val all = listOf(
        IconThemeSpec("outline", "圆润线条", "轻盈清楚的圆头线条"),
        IconThemeSpec("duotone", "主题双色", "主题深浅两档，轮廓与填色分层"),
        IconThemeSpec("solid", "圆润实心", "饱满轮廓，小尺寸更鲜明"),
        IconThemeSpec("rounded", "柔圆线条", "更柔和的弧线与转角")
    )

    fun normalize(value: String?): String = all.firstOrNull { it.id == value }?.id ?: DEFAULT
}

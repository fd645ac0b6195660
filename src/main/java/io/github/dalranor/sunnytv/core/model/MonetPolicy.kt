/*
 * Lists the selectable Monet color sources and styles as id-to-label pairs and maps stored ids
 * back to a listed id.
 */
package io.github.dalranor.sunnytv.core.model

object MonetPolicy {
    const val FALLBACK_SEED = 0xFF6750A4L

    val sources = listOf(
        "system" to "系统动态色",
        "palette" to "当前主题色",
        "banner" to "Banner 背景海报",
    )

    val styles = listOf(
        "tonal_spot" to "柔和 · Tonal Spot",
        "neutral" to "中性 · Neutral",
        "vibrant" to "鲜明 · Vibrant",
        "expressive" to "表现 · Expressive",
        "monochrome" to "黑白 · Monochrome",
        "fidelity" to "忠实 · Fidelity",
        "content" to "原色 · Content",
        "rainbow" to "彩虹 · Rainbow",
        "fruit_salad" to "果彩 · Fruit Salad",
    )

    /**
     * Returns the id itself when it is listed, otherwise "system"; e.g. "banner" stays "banner",
     * "foo" becomes "system".
     */
    fun source(id: String): String = sources.firstOrNull { it.first == id }?.first ?: "system"

    /**
     * Same check for styles, with "tonal_spot" as the fallback.
     */
    fun style(id: String): String = styles.firstOrNull { it.first == id }?.first ?: "tonal_spot"
}

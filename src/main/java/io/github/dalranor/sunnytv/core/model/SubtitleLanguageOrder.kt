/*
 * Ranks a subtitle track from its language tag and label: 0 simplified, 1 generic Chinese, 2
 * traditional, 3 anything else.
 */
package io.github.dalranor.sunnytv.core.model

object SubtitleLanguageOrder {
    private val SIMPLIFIED_TAGS = setOf("zh-hans", "zh-cn", "zh-sg", "chs")
    private val TRADITIONAL_TAGS = setOf("zh-hant", "zh-tw", "zh-hk", "zh-mo", "cht")
    private val GENERIC_TAGS = setOf("zh", "zho", "chi", "cmn", "yue")

    fun priority(language: String, label: String): Int {
        val tag = language.lowercase().replace('_', '-')
        val text = label.lowercase()
        // First match wins, so tag zh-TW with label Simplified ranks 0, and zh-Hant matches
        // traditional before the zh- prefix test.
        return when {
            tag in SIMPLIFIED_TAGS || "简体" in text || "簡體" in text || "simplified" in text -> 0
            tag in TRADITIONAL_TAGS || "繁体" in text || "繁體" in text || "traditional" in text -> 2
            tag in GENERIC_TAGS || tag.startsWith("zh-") || "中文" in text || "chinese" in text -> 1
            else -> 3
        }
    }
}

package io.github.dalranor.sunnytv.core.model

/** Shared labels and small rules for how lists, sizes and subtitle languages are presented. */
object Presentation {
    /** Index is the stored level, so the order must not change. */
    val uiScaleNames = listOf("很小", "较小", "标准", "较大", "很大")

    /** Sort keys as the media sources take them. */
    val sorts = listOf(
        "DateCreated" to "最新入库",
        "SortName" to "名称",
        "CommunityRating" to "评分",
        "ProductionYear" to "年份",
        "Runtime" to "时长",
        "Random" to "随机",
    )

    /** Subtitle preferences; "none" turns subtitles off. "default" is not listed here. */
    val subtitles = listOf(
        "none" to "关闭字幕",
        "zh-Hans" to "简体中文",
        "zh-Hant" to "繁体中文",
        "zh" to "中文",
        "en" to "英语",
        "ja" to "日语",
        "ko" to "韩语",
    )

    private val languageTags = mapOf(
        "en" to setOf("en", "eng"),
        "ja" to setOf("ja", "jpn"),
        "ko" to setOf("ko", "kor"),
    )

    /** Navigation button scale, kept to the 80%–140% the slider offers; NaN gives 100%. */
    fun navigationSize(scale: Float): Float =
        if (scale.isFinite()) scale.coerceIn(0.8f, 1.4f) else 1f

    /**
     * Moves index by delta in a list of size items. With wrap, -1 from the first gives the last;
     * without it the result stops at the ends. An empty list gives 0.
     */
    fun next(index: Int, delta: Int, size: Int, wrap: Boolean): Int = when {
        size <= 0 -> 0
        wrap -> Math.floorMod(index + delta, size)
        else -> (index + delta).coerceIn(0, size - 1)
    }

    /**
     * Whether a subtitle track's language tag or title fits a preference. "zh-Hans" and "zh-Hant"
     * take only simplified or traditional tracks, "zh" any Chinese one; other preferences compare
     * the primary language tag.
     */
    fun languageMatches(preference: String, language: String, title: String): Boolean {
        val priority = SubtitleLanguageOrder.priority(language, title)
        return when (preference) {
            "zh-Hans" -> priority == 0
            "zh-Hant" -> priority == 2
            "zh" -> priority < 3
            else -> language.lowercase().replace('_', '-').substringBefore('-') in
                (languageTags[preference] ?: setOf(preference.lowercase()))
        }
    }
}

/*
 * Maps stored audio-language preferences onto a playback request's source tracks. matches compares
 * one track against a preference, choose picks the first matching track, and apply writes the
 * selection into a copy of the request.
 */
package io.github.dalranor.sunnytv.core.model

/** 统一音轨偏好语义；持久化值使用 ISO 639 前缀或 `default`。 */
object AudioPreference {
    val choices = listOf(
        "default" to "跟随媒体默认",
        "cmn" to "优先国语",
        "yue" to "优先粤语",
        "en" to "优先英语",
        "ja" to "优先日语",
        "ko" to "优先韩语",
        "fr" to "优先法语",
        "de" to "优先德语",
        "es" to "优先西班牙语",
    )

    /**
     * Only stored codes pass; for example, "zh" becomes default even though matches would treat it
     * as cmn.
     */
    fun normalize(value: String): String =
        if (choices.any { it.first == value }) value else "default"

    /** 依次查找条目自身（Series/Season）、scope、所属剧集的偏好；显式的 `default` 不会被后续偏好覆盖。 */
    fun forMedia(
        preferences: Map<String, String>,
        item: MediaEntry,
        scope: String = "",
    ): String = normalize(
        item.takeIf { it.type in setOf("Series", "Season") }?.let { preferences[it.key] }
            ?: preferences[scope]
            ?: item.seriesId.takeIf { it.isNotBlank() }?.let { preferences["${item.sourceId}:$it"] }
            ?: "default"
    )

    fun matches(preference: String, language: String, title: String = ""): Boolean {
        // For example, "zh_HK" gives raw zh-hk and tag zh, so it counts as Cantonese and never as
        // Mandarin.
        val raw = language.lowercase().replace('_', '-')
        val tag = raw.substringBefore('-')
        val text = title.lowercase()
        // 粤语标记（语言标签或标题）优先于国语判断。
        val cantonese = tag in setOf("yue", "zht") || raw in setOf("zh-hk", "zh-yue") ||
            text.contains("粤") || text.contains("粵") || text.contains("cantonese")
        // Unlisted preferences, including default, pass through and fall to false below, so
        // default matches no track.
        val code = when (preference.lowercase().replace('_', '-').substringBefore('-')) {
            "zh", "zho", "chi", "cmn" -> "cmn"
            "yue" -> "yue"
            "en", "eng" -> "en"
            "ja", "jpn" -> "ja"
            "ko", "kor" -> "ko"
            "fr", "fra", "fre" -> "fr"
            "de", "deu", "ger" -> "de"
            "es", "spa" -> "es"
            else -> preference
        }
        return when (code) {
            "cmn" -> !cantonese && (tag in setOf("zh", "zho", "chi", "cmn") ||
                text.contains("国语") || text.contains("國語") || text.contains("普通话") || text.contains("mandarin"))
            "yue" -> cantonese
            "en" -> tag in setOf("en", "eng")
            "ja" -> tag in setOf("ja", "jpn")
            "ko" -> tag in setOf("ko", "kor")
            "fr" -> tag in setOf("fr", "fra", "fre")
            "de" -> tag in setOf("de", "deu", "ger")
            "es" -> tag in setOf("es", "spa")
            else -> false
        }
    }

    /**
     * Ignores non-audio tracks, and list order decides between several matches.
     */
    fun choose(tracks: List<MediaTrack>, preference: String): MediaTrack? =
        tracks.firstOrNull { it.type.equals("Audio", true) && matches(preference, it.language, it.title) }

    fun apply(request: PlaybackRequest, preference: String): PlaybackRequest {
        val normalized = normalize(preference)
        val selected = choose(request.sourceTracks, normalized)
        return request.copy(
            audioLanguage = selected?.language.orEmpty().ifBlank {
                if (normalized == "default") "" else normalized
            },
            audioTitle = selected?.title.orEmpty(),
            audioTrackIndex = selected
                ?.let { request.sourceTracks.filter { t -> t.type.equals("Audio", true) }.indexOf(it) }
                ?: -1,
            sourceTrackIndex = selected?.index ?: -1,
            preference = normalized,
        )
    }
}

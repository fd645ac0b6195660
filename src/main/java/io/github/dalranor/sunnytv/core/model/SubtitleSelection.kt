/*
 * Picks a subtitle option index. preferred walks a preference chain and stops at OFF, DEFAULT or
 * the first supported language match, delegating to choose when the chain has one entry. choose
 * also resolves explicit picks by id, title or internal ordinal. Ids are compared after stableId
 * strips numeric prefixes.
 */
package io.github.dalranor.sunnytv.core.model

object SubtitleSelection {
    data class Option(
        val id: String,
        val title: String,
        val language: String,
        val supported: Boolean = true,
    ) {
        /**
         * External when the stripped id has an emby or fnos subtitle prefix, e.g. "3:emby-sub:7".
         */
        val external: Boolean
            get() = stableId(id).let { it.startsWith("emby-sub:") || it.startsWith("fnos-sub:") }
    }

    data class Preferred(
        val index: Int? = null,
        val disabled: Boolean = false,
    )

    /**
     * Removes any leading "digits:" groups, e.g. "1:20:emby-sub:4" becomes "emby-sub:4".
     */
    fun stableId(id: String): String = id.replace(Regex("^(?:[0-9]+:)+"), "")

    fun preferred(options: List<Option>, preferences: List<String>): Preferred {
        for (preference in preferences) {
            if (preference == SubtitlePreference.OFF) return Preferred(disabled = true)
            if (preference == SubtitlePreference.DEFAULT) return Preferred()
            // Only a single-entry chain gets choose's fallback from zh-Hans to a generic zh match.
            val chosen = if (preferences.size == 1) {
                choose(options, preference)
            } else {
                options.indexOfFirst { it.supported && Presentation.languageMatches(preference, it.language, it.title) }
                    .takeIf { it >= 0 }
            }
            chosen?.let { return Preferred(index = it) }
        }
        return Preferred()
    }

    fun choose(
        options: List<Option>,
        preference: String,
        explicit: Boolean = false,
        id: String = "",
        title: String = "",
        ordinal: Int = -1,
    ): Int? {
        if (explicit) {
            return when {
                // Explicit picks try the stable id, then a unique case-insensitive title, then the
                // ordinal-th internal option; an unsupported result gives null.
                id.isNotBlank() && options.any { stableId(it.id) == stableId(id) } ->
                    options.indexOfFirst { stableId(it.id) == stableId(id) }
                else -> options.indices.filter { title.isNotBlank() && options[it].title.equals(title, ignoreCase = true) }
                    .singleOrNull()
                    ?: options.indices.filterNot { options[it].external }
                        .getOrNull(ordinal)
                        ?.takeIf { it >= 0 }
            }
                ?.takeIf { it >= 0 }
                ?.takeIf { options[it].supported }
        }
        if (preference in setOf(SubtitlePreference.DEFAULT, SubtitlePreference.OFF)) return null
        val exact = options.indexOfFirst { it.supported && Presentation.languageMatches(preference, it.language, it.title) }
        if (exact >= 0) return exact
        return options.indexOfFirst {
            it.supported && preference == "zh-Hans" && Presentation.languageMatches("zh", it.language, it.title)
        }.takeIf { it >= 0 }
    }
}

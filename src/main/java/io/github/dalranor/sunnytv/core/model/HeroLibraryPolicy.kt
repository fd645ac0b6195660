/*
 * Tracks, per source, whether the hero area uses all libraries or a limited set, and returns
 * updated AppSettings through copy.
 */
package io.github.dalranor.sunnytv.core.model

object HeroLibraryPolicy {
    fun usesAll(settings: AppSettings, sourceId: String): Boolean =
        sourceId !in settings.heroLimitedSourceIds

    fun setAll(
        settings: AppSettings,
        sourceId: String,
        enabled: Boolean,
        libraryKeys: Set<String>
    ): AppSettings {
        if (sourceId.isBlank()) return settings
        // First switch to a limited selection: pre-select all of the source's libraries
        val linkedToPrevious = !enabled && sourceId !in settings.heroCustomSourceIds
        return settings.copy(
            heroLimitedSourceIds = if (enabled) settings.heroLimitedSourceIds - sourceId
            else settings.heroLimitedSourceIds + sourceId,
            heroLibraryKeys = if (linkedToPrevious)
                settings.heroLibraryKeys + libraryKeys
            else settings.heroLibraryKeys,
            heroAllLibraries = enabled,
            heroCustomSourceIds = if (linkedToPrevious && libraryKeys.isNotEmpty())
                settings.heroCustomSourceIds + sourceId
            else settings.heroCustomSourceIds
        )
    }
}

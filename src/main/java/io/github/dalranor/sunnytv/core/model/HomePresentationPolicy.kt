package io.github.dalranor.sunnytv.core.model

object HomePresentationPolicy {
    const val MAX_RESUME_ENTRIES = 32

    /**
     * Keeps entries from the given sources, drops duplicate keys and caps the
     * result at [MAX_RESUME_ENTRIES].
     */
    fun resumeEntries(items: List<MediaEntry>, sourceIds: Set<String>): List<MediaEntry> =
        items.asSequence()
            .filter { it.sourceId in sourceIds }
            .distinctBy { it.key }
            .take(MAX_RESUME_ENTRIES)
            .toList()

    fun entries(items: List<MediaEntry>, sourceIds: Set<String>): List<MediaEntry> {
        // An empty source set yields nothing, even when items are present.
        if (sourceIds.isEmpty()) return emptyList()
        return items.filter { it.sourceId in sourceIds }.distinctBy { it.key }
    }

    /** Places the anchor at the given slot among up to six other entries. */
    fun returningHero(
        items: List<MediaEntry>,
        anchor: MediaEntry,
        index: Int,
        sourceIds: Set<String>
    ): List<MediaEntry> {
        val entries = entries(items, sourceIds)
        // An anchor from an unselected source is not inserted; the first seven entries are
        // returned as they are.
        if (anchor.sourceId !in sourceIds) return entries.take(7)
        val remainder = entries.filterNot { it.key == anchor.key }.take(6)
        // An out-of-range index is clamped, e.g. index 9 with 6 remaining puts the anchor last.
        val anchorSlot = index.coerceIn(0, remainder.size)
        return remainder.take(anchorSlot) + anchor + remainder.drop(anchorSlot)
    }

    /** Accepts a result only if its selection and every snapshot source are still current. */
    fun acceptsResult(
        snapshot: List<SourceConfig>,
        current: List<SourceConfig>,
        selectedId: String,
        currentSelectedId: String
    ): Boolean = snapshot.isNotEmpty() &&
        selectedId == currentSelectedId &&
        snapshot.all { candidate -> candidate in current }

    /** True when any feed warns that the requested hero row is unavailable. */
    fun heroRowUnavailable(mode: String, feeds: List<HomeFeed>): Boolean {
        val marker = when (mode) {
            "latest" -> "最新入库"
            "resume" -> "继续观看"
            else -> return false
        }
        // The warning must end with the marker, one space, then the fixed suffix, exactly as
        // written here.
        return feeds.any { feed -> feed.warnings.any { it.endsWith("$marker 暂时不可用") } }
    }

    /** True when any mask setting differs from its default value. */
    fun hasCustomMask(settings: AppSettings): Boolean =
        settings.backgroundMaskOpacity != 0.76f ||
            settings.backgroundTopOpacity != 0.55f ||
            settings.backgroundTopWidth != 0.20f ||
            settings.backgroundBottomOpacity != 0.70f ||
            settings.backgroundBottomWidth != 0.30f

    /** Smoothstep alpha across the bottom mask band; zero when the mask is default. */
    fun seamAlpha(position: Float, settings: AppSettings): Float {
        if (!hasCustomMask(settings)) return 0f
        // The band is kept within 14–45% of the height whatever the setting.
        val band = BackgroundMaskPolicy.fraction(settings.backgroundBottomWidth, 0.30f).coerceIn(0.14f, 0.45f)
        val linear = ((BackgroundMaskPolicy.fraction(position) - (1f - band)) / band).coerceIn(0f, 1f)
        // Smoothstep, e.g. linear 0.25 gives 0.15625 and linear 0.5 gives 0.5.
        return linear * linear * (3f - 2f * linear)
    }
}

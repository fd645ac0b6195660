/*
 * Decides whether an entry can be deleted from its source and which loaded entries a deletion
 * touches.
 */
package io.github.dalranor.sunnytv.core.model

object MediaDeletionPolicy {
    /**
     * The config must own the item, be Emby and not Ugreen, and the item must have a non-blank id
     * and a deletable type. allowed also needs canDelete to be exactly true, so null denies.
     */
    fun supports(config: SourceConfig, item: MediaEntry): Boolean =
        config.id == item.sourceId &&
            config.kind == SourceKind.EMBY &&
            !config.isUgreen &&
            item.id.isNotBlank() &&
            item.type in setOf("Movie", "Video", "Episode", "Series", "Season")

    fun allowed(config: SourceConfig, item: MediaEntry): Boolean =
        supports(config, item) && item.canDelete == true

    /**
     * Matches the same key, every entry of a deleted series, or entries of a deleted season
     * sharing its series id and season number.
     */
    fun affected(target: MediaEntry, entry: MediaEntry): Boolean =
        entry.sourceId == target.sourceId &&
            (entry.key == target.key ||
                (target.type == "Series" && entry.seriesId == target.id) ||
                (target.type == "Season" && target.seriesId.isNotBlank() && entry.seriesId == target.seriesId && entry.season == target.season))
}

package io.github.dalranor.sunnytv.feature.ui

import io.github.dalranor.sunnytv.core.model.Artwork
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.SourceConfig

/** A recently opened item's backdrop for its source. */
data class RecentBackdropFrame(
    val sourceId: String,
    val identity: String,
    val mediaId: String,
    val art: Artwork
) {
    /**
     * This is false once the source is removed, stops being a media server, or changes identity
     * under the same id.
     */
    fun belongsTo(source: SourceConfig): Boolean =
        source.id == sourceId && source.isMediaServer &&
            identity == backdropSourceIdentity(source)

    /** A browsable entry that carries only this frame. */
    fun entry(): MediaEntry =
        MediaEntry(mediaId, sourceId, "", "Movie", backdrop = art)
}

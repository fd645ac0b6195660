package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import io.github.dalranor.sunnytv.core.model.Artwork
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.SourceConfig

/**
 * Backdrop state that keeps only one frame and removes it when the given
 * sources no longer contain that frame's source.
 */
class RecentBackdropState : ViewModel() {
    /**
     * Holds at most one frame, and each record replaces the previous one.
     */
    var frame by mutableStateOf<RecentBackdropFrame?>(null)
        private set

    /** Records the item's backdrop only when the item belongs to the given media-server source. */
    fun record(item: MediaEntry, art: Artwork, source: SourceConfig) {
        // Items from another source or a non-media-server source leave the current frame
        // unchanged.
        if (item.sourceId != source.id || !source.isMediaServer) return
        frame = RecentBackdropFrame(
            sourceId = source.id,
            identity = backdropSourceIdentity(source),
            mediaId = item.id,
            art = art
        )
    }

    /**
     * The frame stays while any listed source still matches it. An empty list clears it.
     */
    fun prune(sources: List<SourceConfig>) {
        val current = frame ?: return
        if (sources.any(current::belongsTo)) return
        frame = null
    }
}

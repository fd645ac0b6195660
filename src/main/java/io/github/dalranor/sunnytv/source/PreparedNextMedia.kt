/*
 * Records a next item's stream resolved ahead of playback: source, item, media source, URL, start
 * position, MIME hint and header scope.
 */
package io.github.dalranor.sunnytv.source

import io.github.dalranor.sunnytv.core.model.HeaderScope
import io.github.dalranor.sunnytv.core.model.PlaybackRequest

data class PreparedNextMedia(
    val sourceId: String,
    val itemKey: String,
    val mediaSourceId: String,
    val stableUrl: String,
    val startPositionMs: Long,
    val mimeHint: String?,
    val scope: HeaderScope
) {
    /**
     * Returns true only for a non-live request that equals every recorded field; a single mismatch
     * returns false.
     */
    fun matches(request: PlaybackRequest): Boolean = !request.isLive &&
        sourceId == request.sourceId &&
        itemKey == request.itemKey &&
        mediaSourceId == request.mediaSourceId &&
        stableUrl == request.url &&
        startPositionMs == request.startPositionMs &&
        mimeHint == request.mimeType &&
        scope == request.scope
}

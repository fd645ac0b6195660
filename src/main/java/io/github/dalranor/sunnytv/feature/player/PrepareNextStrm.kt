/*
 * Preloads the entry after the one playing. It resolves the next source on the IO dispatcher,
 * stores it in nextStrmSource, and asks that source for a prepared candidate. Missing, ISO or
 * non-progressive candidates go to prepareNextEntry instead. Otherwise the candidate is stored in
 * nextMediaCandidate and started through startNextMediaIfReady.
 */
package io.github.dalranor.sunnytv.feature.player

import android.net.Uri

import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayer

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.PlaybackRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlayerActivity.prepareNextStrm(
    next: MediaEntry,
    active: ExoPlayer,
    current: PlaybackRequest
) {
    val source = withContext(Dispatchers.IO) {
        resolveNextSource(current)
    } ?: return
    nextStrmSource = source
    val media = withContext(Dispatchers.IO) { source.nextStrmCandidate(next) }
    // Only progressive (non-ISO) media is preloaded; everything else goes through the fallback.
    if (
        media == null ||
        media.mimeHint == "application/x-iso9660-image" ||
        Util.inferContentType(
            Uri.parse(
                media.stableUrl,
            ),
            media.mimeHint,
        ) != C.CONTENT_TYPE_OTHER
    ) {
        withContext(Dispatchers.IO) { prepareNextEntry(source, next) }
        return
    }
    // These checks run after the suspending calls. Preloading stops without any change if the
    // target entry, player or source no longer matches, or if playback is not ready or memory is
    // short.
    if (nextStrmTarget != next.key ||
        player !== active ||
        !active.isPlaying ||
        active.playbackState != Player.STATE_READY ||
        !preloadMemoryAvailable() ||
        media.sourceId != current.sourceId ||
        currentSource(current) == null
    ) return
    nextMediaCandidate = media
    startNextMediaIfReady(active)
}

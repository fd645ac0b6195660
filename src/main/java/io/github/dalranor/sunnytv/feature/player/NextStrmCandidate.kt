/*
 * Asks a MediaSource to prepare the next media for an entry and passes its nullable result through
 * unchanged.
 */
package io.github.dalranor.sunnytv.feature.player

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.source.MediaSource
import io.github.dalranor.sunnytv.source.PreparedNextMedia

internal suspend fun MediaSource.nextStrmCandidate(entry: MediaEntry): PreparedNextMedia? {
    return prepareNextMedia(entry)
}

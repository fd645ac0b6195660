/*
 * Returns the config of the source currently backing a playback request, or null when
 * currentSource finds none.
 */
package io.github.dalranor.sunnytv.feature.player

import io.github.dalranor.sunnytv.core.model.PlaybackRequest
import io.github.dalranor.sunnytv.core.model.SourceConfig

internal suspend fun PlayerActivity.playedFormatsSource(
    playback: PlaybackRequest,
): SourceConfig? = currentSource(playback)?.config

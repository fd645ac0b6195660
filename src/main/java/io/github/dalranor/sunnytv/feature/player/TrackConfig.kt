/*
 * Resolves the source config for a given playback request rather than for the current source.
 */
package io.github.dalranor.sunnytv.feature.player

import io.github.dalranor.sunnytv.core.model.PlaybackRequest
import io.github.dalranor.sunnytv.core.model.SourceConfig

/**
 * Any exception thrown by the lookup becomes null.
 */
internal suspend fun PlayerActivity.trackConfig(request: PlaybackRequest): SourceConfig? =
    runCatching { currentSource(request)?.config }.getOrNull()

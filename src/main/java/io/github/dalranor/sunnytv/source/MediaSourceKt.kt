/*
 * Checks that a playback request has this source's id and the same non-null header scope.
 */
@file:JvmName("MediaSourceKt")

package io.github.dalranor.sunnytv.source

import io.github.dalranor.sunnytv.core.model.PlaybackRequest

internal fun MediaSource.matchesPlayback(request: PlaybackRequest): Boolean =
    config.id == request.sourceId && request.scope != null && scope == request.scope

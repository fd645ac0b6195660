/*
 * Builds the software-mode decoder candidates for a format by asking VideoDecoderPolicy to filter
 * the platform decoders that report support for it.
 */
package io.github.dalranor.sunnytv.feature.player

import androidx.media3.common.Format

import io.github.dalranor.sunnytv.core.playback.DecoderCandidate
import io.github.dalranor.sunnytv.core.playback.DecoderMode
import io.github.dalranor.sunnytv.core.playback.VideoDecoderPolicy

private suspend fun PlayerActivity.platformSoftwareCandidates(
    format: Format,
    drm: Boolean
): List<DecoderCandidate> {
    // An exception from the platform query is caught and treated as an empty decoder list, so the
    // policy is still called.
    val platform = runCatching { platformVideoDecoders.supported(format, drm) }
        .getOrDefault(emptyList())
    return VideoDecoderPolicy.candidates(
        DecoderMode.SOFTWARE,
        platform
    )
}

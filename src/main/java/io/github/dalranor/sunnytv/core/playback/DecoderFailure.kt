/*
 * Immutable record of one decoder failure, tagged with a generation number, error code and track.
 */
package io.github.dalranor.sunnytv.core.playback

data class DecoderFailure(
    val generation: Long,
    val errorCode: Int,
    val track: DecoderTrack,
    val sampleMime: String? = null,
)

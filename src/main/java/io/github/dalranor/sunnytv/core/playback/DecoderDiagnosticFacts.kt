/*
 * Immutable record of facts gathered about a decoder error; only the error code and decoder mode
 * must be given, and everything else may be left out.
 */
package io.github.dalranor.sunnytv.core.playback

/**
 * Fields left out default to null, except width and height, which default to zero, and track,
 * which defaults to UNKNOWN.
 */
data class DecoderDiagnosticFacts(
    val errorCode: Int,
    val mode: DecoderMode,
    val track: DecoderTrack = DecoderTrack.UNKNOWN,
    val rendererName: String? = null,
    val decoderName: String? = null,
    val sampleMime: String? = null,
    val codecs: String? = null,
    val width: Int = 0,
    val height: Int = 0,
    val frameRate: Float? = null,
    val colorSpace: Int? = null,
    val colorTransfer: Int? = null,
    val colorRange: Int? = null,
    val bitDepth: Int? = null,
    val codecDiagnostic: String? = null,
    val codecErrorCode: Int? = null,
    val recoverable: Boolean? = null,
    val transient: Boolean? = null,
    val softwareCandidateCount: Int? = null,
)

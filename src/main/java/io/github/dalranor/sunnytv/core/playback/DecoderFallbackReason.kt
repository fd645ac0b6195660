/*
 * Lists the seven values that DecoderFallbackDecision.reason can hold.
 */
package io.github.dalranor.sunnytv.core.playback

enum class DecoderFallbackReason {
  SWITCH_TO_SOFTWARE,
  STALE_FAILURE,
  ALREADY_SOFTWARE,
  AUTOMATIC_FALLBACK_USED,
  NON_VIDEO_FAILURE,
  NON_DECODER_FAILURE,
  NO_SOFTWARE_DECODER,
}

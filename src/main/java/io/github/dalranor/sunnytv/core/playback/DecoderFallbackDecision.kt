/*
 * Holds the next decoder selection, or null, together with its reason.
 */
package io.github.dalranor.sunnytv.core.playback

data class DecoderFallbackDecision(
  val next: DecoderSelection?,
  val reason: DecoderFallbackReason,
)

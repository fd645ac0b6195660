/*
 * Defaults to hardware at generation 0. The init block throws IllegalArgumentException for a
 * negative generation.
 */
package io.github.dalranor.sunnytv.core.playback

data class DecoderSelection(
  val mode: DecoderMode = DecoderMode.HARDWARE,
  val generation: Long = 0L,
  val automaticFallbackUsed: Boolean = false,
) {
  init { require(generation >= 0L) }
}

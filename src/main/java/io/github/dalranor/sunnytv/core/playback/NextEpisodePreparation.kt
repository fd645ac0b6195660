package io.github.dalranor.sunnytv.core.playback

/**
 * Decides whether to prepare the next episode: playback must be rendered and playing, within
 * [WINDOW_MS] of the end, with at least 5 s (or the remaining time) already buffered.
 */
object NextEpisodePreparation {
  const val WINDOW_MS = 15_000L

  fun shouldPrepare(
    positionMs: Long,
    durationMs: Long,
    bufferedPositionMs: Long,
    rendered: Boolean,
    playing: Boolean,
  ): Boolean {
    if (!rendered || !playing || durationMs <= 0L) return false
    // Position must lie in [0, duration), and the buffer may not trail it.
    if (positionMs !in 0 until durationMs || bufferedPositionMs < positionMs) return false
    val remaining = durationMs - positionMs
    if (remaining > WINDOW_MS) return false
    val bufferAhead = bufferedPositionMs - positionMs
    // With 10 s remaining, 5 s must be buffered. With 3 s remaining, all 3 s must be buffered.
    return bufferAhead >= minOf(5_000L, remaining)
  }
}

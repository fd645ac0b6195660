/*
 * Records input timestamps from a stream whose frames arrive at a steady interval. Once output
 * timestamps come back out of order, it returns the queued input timestamps first in, first out
 * instead. Each input must go through queued before output sees it. Any irregularity disables the
 * object until clear is called.
 */
package io.github.dalranor.sunnytv.feature.player

import android.media.MediaCodec
import java.util.ArrayDeque
import kotlin.math.abs
import kotlin.math.max

/** Replaces out-of-order output timestamps with the regularly spaced input timestamps, in input order. */
class AvcPresentationOrder(frameRate: Float) {
  /**
   * Rates outside 1 to 120 fps give 0, which turns tracking off; 25 fps gives 40000 µs.
   */
  private val interval = if (frameRate.isFinite() && frameRate in 1f..120f) 1_000_000.0 / frameRate else 0.0
  private var disabled = false
  private val pending = ArrayDeque<Long>()
  private var lastInput: Long? = null
  private var regularDeltas = 0
  private var repairing = false

  fun clear() {
    pending.clear()
    lastInput = null
    regularDeltas = 0
    disabled = false
    repairing = false
  }

  private fun disable() {
    disabled = true
    pending.clear()
  }

  fun queued(timeUs: Long, flags: Int) {
    if (disabled || interval == 0.0) return
    if (flags and (MediaCodec.BUFFER_FLAG_CODEC_CONFIG or MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return
    // Any flag other than key frame disables tracking.
    if (flags and MediaCodec.BUFFER_FLAG_KEY_FRAME.inv() != 0) return disable()
    lastInput?.let { previous ->
      val delta = timeUs - previous
      // The tolerance is 2 µs or 2% of the interval, whichever is larger; for example, 800 µs at
      // 25 fps.
      if (delta <= 0 || abs(delta - interval) > max(2.0, interval * 0.02)) return disable()
      regularDeltas++
    }
    lastInput = timeUs
    if (pending.size >= 64) return disable()
    pending.addLast(timeUs)
  }

  fun output(timeUs: Long): Long {
    if (disabled || pending.isEmpty()) return timeUs
    val expected = pending.firstOrNull()
    if (!repairing && timeUs != expected) {
      // Repair starts only after three regular gaps, and only when a later queued timestamp comes
      // out ahead of the queue head. Once it has started, every output takes the queue head.
      if (regularDeltas < 3 || timeUs <= expected!! || timeUs !in pending) return disable().let { timeUs }
      repairing = true
    }
    pending.removeFirst()
    return if (repairing) expected!! else timeUs
  }
}

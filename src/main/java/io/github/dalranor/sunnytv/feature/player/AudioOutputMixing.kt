/*
 * Builds channel-mixing matrices that map 1 to 8 input channels onto a stereo or six-channel
 * output. It also bundles one matrix per input count into a Media3 processor, so every supported
 * input layout has a mapping.
 */
package io.github.dalranor.sunnytv.feature.player

import androidx.media3.common.audio.ChannelMixingAudioProcessor
import androidx.media3.common.audio.ChannelMixingMatrix

object AudioOutputMixing {
  /** Mixes an input layout of 1 to 8 channels down to a stereo or 5.1 output. */
  fun matrix(input: Int, maximum: Int): ChannelMixingMatrix {
    // Any other input count or maximum throws IllegalArgumentException.
    require(input in 1..8 && maximum in setOf(2, 6))
    if (input <= maximum) {
      // Inputs at or below the maximum get an identity matrix, so they pass through with their own
      // channel count.
      return ChannelMixingMatrix(input, input, FloatArray(input * input) { i -> if (i / input == i % input) 1f else 0f })
    }
    val coefficients = FloatArray(input * maximum)
    // The row is the input channel and the column is the output channel; entries never set stay
    // zero.
    fun add(row: Int, column: Int, value: Float) { coefficients[row * maximum + column] = value }
    add(0, 0, 1f); add(1, 1, 1f)
    if (maximum == 2) {
      if (input == 4) {
        add(2, 0, .7071f); add(3, 1, .7071f)
      } else {
        add(2, 0, .7071f); add(2, 1, .7071f)
        when (input) {
          5 -> { add(3, 0, .7071f); add(4, 1, .7071f) }
          6 -> { add(3, 0, .25f); add(3, 1, .25f); add(4, 0, .7071f); add(5, 1, .7071f) }
          7, 8 -> { add(3, 0, .25f); add(3, 1, .25f) }
        }
      }
      when (input) {
        7 -> { add(4, 0, .5f); add(4, 1, .5f); add(5, 0, .7071f); add(6, 1, .7071f) }
        8 -> { add(4, 0, .7071f); add(5, 1, .7071f); add(6, 0, .7071f); add(7, 1, .7071f) }
      }
      // Every coefficient is multiplied by the factor. For six inputs, output 0 is (in0 + .7071
      // in2 + .25 in3 + .7071 in4) × .35, so in0 alone reaches it at .35.
      return ChannelMixingMatrix(input, 2, coefficients).scaleBy(if (input >= 7) .29f else .35f)
    }
    // Only 7 and 8 inputs reach this point, because smaller counts returned the identity above.
    add(2, 2, 1f); add(3, 3, 1f)
    if (input == 7) {
      add(4, 4, .5f); add(4, 5, .5f); add(5, 4, .7071f); add(6, 5, .7071f)
    } else {
      add(4, 4, .7071f); add(5, 5, .7071f); add(6, 4, .7071f); add(7, 5, .7071f)
    }
    return ChannelMixingMatrix(input, 6, coefficients).scaleBy(.7071f)
  }

  fun processor(maximum: Int): ChannelMixingAudioProcessor =
    ChannelMixingAudioProcessor().apply { (1..8).forEach { putChannelMixingMatrix(matrix(it, maximum)) } }
}

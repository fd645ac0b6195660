/*
 * Configures Media3 renderers for the player. The codec adapter factory is wrapped in
 * AvcTimestampAdapterFactory, and the audio sink is either Media3's default or one carrying a
 * channel-mixing processor from AudioOutputMixing.
 */
package io.github.dalranor.sunnytv.feature.player

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter

/** When a maximum channel count is set, mixes audio down to it instead of using Media3's default sink. */
open class AudioOutputFactory(
  context: Context,
  private val maximum: Int,
  private val allowCanonicalAvcRepair: Boolean = false,
  ) : DefaultRenderersFactory(context) {
  /**
   * True whenever the UI mode type is anything other than television.
   */
  private val phone =
    (context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) != Configuration.UI_MODE_TYPE_TELEVISION

  /**
   * The wrapper's second argument is true only on non-television devices running API 31 or later.
   */
  override fun getCodecAdapterFactory(): MediaCodecAdapter.Factory =
    AvcTimestampAdapterFactory(
      super.getCodecAdapterFactory(),
      phone && Build.VERSION.SDK_INT >= 31,
      allowCanonicalAvcRepair,
    )

  override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioOutputPlaybackParams: Boolean): AudioSink {
    // Zero means no channel limit, so Media3's own sink is used unchanged.
    if (maximum == 0) {
      return requireNotNull(super.buildAudioSink(context, enableFloatOutput, enableAudioOutputPlaybackParams))
    }
    // Whenever the mixing processor is installed, float output is turned off regardless of
    // enableFloatOutput.
    return DefaultAudioSink.Builder(context)
      .setEnableFloatOutput(false)
      .setEnableAudioOutputPlaybackParameters(enableAudioOutputPlaybackParams)
      .setAudioProcessors(arrayOf<AudioProcessor>(AudioOutputMixing.processor(maximum)))
      .build()
  }
}

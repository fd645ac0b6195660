package io.github.dalranor.sunnytv.feature.player

import android.content.Context
import android.os.Handler
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.VideoRendererEventListener
import io.github.dalranor.sunnytv.core.playback.DecoderMode
import io.github.dalranor.sunnytv.decoder.video.ComponentVideoRenderer
import io.github.dalranor.sunnytv.decoder.video.VideoDecoderLibrary

/**
 * The player's renderers: the audio output of [AudioOutputFactory] and, for software decoding,
 * the built-in software video renderer when its native library is loaded (before the platform
 * decoders when extensions are preferred, after them otherwise). The platform's own software AVC
 * decoders get their timestamps repaired only in software mode. With [allowFrameDropping],
 * decoder input that is already 50 ms late is dropped instead of decoded.
 */
open class VideoOutputFactory(
    context: Context,
    audioMaximum: Int,
    private val decoderMode: DecoderMode,
    allowFrameDropping: Boolean = true,
) : AudioOutputFactory(context, audioMaximum, allowCanonicalAvcRepair = decoderMode == DecoderMode.SOFTWARE) {
    init {
        if (allowFrameDropping) experimentalSetLateThresholdToDropDecoderInputUs(50_000L)
    }

    override fun buildVideoRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        eventHandler: Handler,
        eventListener: VideoRendererEventListener,
        allowedVideoJoiningTimeMs: Long,
        out: ArrayList<Renderer>,
    ) {
        super.buildVideoRenderers(
            context, extensionRendererMode, mediaCodecSelector, enableDecoderFallback,
            eventHandler, eventListener, allowedVideoJoiningTimeMs, out,
        )
        if (decoderMode != DecoderMode.SOFTWARE || extensionRendererMode == EXTENSION_RENDERER_MODE_OFF ||
            !VideoDecoderLibrary.isAvailable()
        ) return
        val software = ComponentVideoRenderer(allowedVideoJoiningTimeMs, eventHandler, eventListener, MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY)
        if (extensionRendererMode == EXTENSION_RENDERER_MODE_PREFER) out.add(0, software) else out.add(software)
    }
}

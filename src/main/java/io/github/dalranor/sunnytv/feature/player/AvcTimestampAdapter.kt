/*
 * Wraps a MediaCodecAdapter so that every non-secure queued input timestamp is recorded in an
 * AvcPresentationOrder, and the timestamp of a dequeued output buffer is replaced with whatever
 * that order returns. Flushing clears the order after the wrapped codec flushes, and every other
 * call goes straight to the wrapped adapter.
 */
package io.github.dalranor.sunnytv.feature.player

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Bundle
import android.os.Handler
import android.os.PersistableBundle
import android.view.Surface
import androidx.media3.decoder.CryptoInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import java.nio.ByteBuffer

internal class AvcTimestampAdapter(
    private val delegate: MediaCodecAdapter,
    private val order: AvcPresentationOrder,
) : MediaCodecAdapter {
    override fun queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) {
        delegate.queueInputBuffer(index, offset, size, presentationTimeUs, flags)
        // Recorded only after the delegate accepts the buffer, so if queueing throws, no timestamp
        // is kept for input the codec never got; the flags are handed along as well.
        order.queued(presentationTimeUs, flags)
    }

    // Codec config buffers and empty end-of-stream buffers keep their original timestamp.
    override fun dequeueOutputBufferIndex(info: MediaCodec.BufferInfo): Int = delegate.dequeueOutputBufferIndex(info).also { index ->
        if (
            index >= 0 &&
            info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 &&
            (info.size != 0 || info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM == 0)
        ) {
            // This overwrites the caller's BufferInfo in place, so the renderer sees the
            // substituted time. Negative indices, the codec's try-again and change codes, skip it,
            // but an end-of-stream buffer that still holds data is rewritten; for example, size
            // 4096 with only the end-of-stream flag gets order.output's value.
            info.presentationTimeUs = order.output(info.presentationTimeUs)
        }
    }

    override fun flush() {
        delegate.flush()
        // Cleared after the codec flush, so what was recorded for input the flush discarded goes
        // with it.
        order.clear()
    }

    /**
     * Only queueInputBuffer, dequeueOutputBufferIndex and flush touch the order; the rest forward
     * unchanged.
     */
    override fun dequeueInputBufferIndex(): Int = delegate.dequeueInputBufferIndex()
    override fun detachOutputSurface() = delegate.detachOutputSurface()
    override fun getInputBuffer(index: Int): ByteBuffer? = delegate.getInputBuffer(index)
    override fun getMetrics(): PersistableBundle = delegate.metrics
    override fun getOutputBuffer(index: Int): ByteBuffer? = delegate.getOutputBuffer(index)
    override fun getOutputFormat(): MediaFormat = delegate.outputFormat
    override fun needsReconfiguration(): Boolean = delegate.needsReconfiguration()
    override fun queueSecureInputBuffer(index: Int, offset: Int, info: CryptoInfo, presentationTimeUs: Long, flags: Int) = delegate.queueSecureInputBuffer(index, offset, info, presentationTimeUs, flags)
    override fun release() = delegate.release()
    override fun releaseOutputBuffer(index: Int, renderTimestampNs: Long) = delegate.releaseOutputBuffer(index, renderTimestampNs)
    override fun releaseOutputBuffer(index: Int, render: Boolean) = delegate.releaseOutputBuffer(index, render)
    override fun setOnFrameRenderedListener(listener: MediaCodecAdapter.OnFrameRenderedListener, handler: Handler) = delegate.setOnFrameRenderedListener(listener, handler)
    override fun setOutputSurface(surface: Surface) = delegate.setOutputSurface(surface)
    override fun setParameters(params: Bundle) = delegate.setParameters(params)
    override fun setVideoScalingMode(scalingMode: Int) = delegate.setVideoScalingMode(scalingMode)
    override fun subscribeToVendorParameters(names: List<String>) = delegate.subscribeToVendorParameters(names)
    override fun unsubscribeFromVendorParameters(names: List<String>) = delegate.unsubscribeFromVendorParameters(names)
}

package io.github.dalranor.sunnytv.feature.player

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.exoplayer.FormatHolder
import androidx.media3.exoplayer.ForwardingRenderer
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.RendererConfiguration
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.SampleStream
import java.nio.ByteBuffer
import java.util.TreeSet

/**
 * A subtitle renderer that renders at the position less the 字幕同步 offset ([offsetMs]), so +3 s
 * shows each cue 3 s later. When the offset changes, the renderer starts again at its new position.
 * The player positions a subtitle stream at its own position, and the renderer drops a cue once
 * it has passed, so the cues it has read are handed to it again on each start, from the last
 * one that begins at or before the new position.
 */
class SubtitleOffsetRenderer(renderer: Renderer, private val offsetMs: () -> Long) : ForwardingRenderer(renderer) {
    private var shiftUs = 0L
    private var streamOffsetUs = 0L
    private var replay: CueReplay? = null

    override fun enable(
        configuration: RendererConfiguration, formats: Array<Format>, stream: SampleStream, positionUs: Long, joining: Boolean,
        mayRenderStartOfStream: Boolean, startPositionUs: Long, offsetUs: Long, mediaPeriodId: MediaSource.MediaPeriodId,
    ) = super.enable(configuration, formats, replayed(formats, stream, offsetUs), positionUs, joining, mayRenderStartOfStream, startPositionUs, offsetUs, mediaPeriodId)

    override fun replaceStream(formats: Array<Format>, stream: SampleStream, startPositionUs: Long, offsetUs: Long, mediaPeriodId: MediaSource.MediaPeriodId) =
        super.replaceStream(formats, replayed(formats, stream, offsetUs), startPositionUs, offsetUs, mediaPeriodId)

    // The player knows the stream it handed over.
    override fun getStream(): SampleStream? = super.getStream().let { if (it is CueReplay) it.upstream else it }

    override fun render(positionUs: Long, elapsedRealtimeUs: Long) {
        if (shiftUs != offsetMs() * 1000) resetPosition(positionUs, true)
        super.render(positionUs - shiftUs, elapsedRealtimeUs)
    }

    override fun resetPosition(positionUs: Long, sampleStreamIsResetToKeyFrame: Boolean) {
        shiftUs = offsetMs() * 1000
        replay?.from(positionUs - shiftUs - streamOffsetUs)
        super.resetPosition(positionUs - shiftUs, sampleStreamIsResetToKeyFrame)
    }

    private fun replayed(formats: Array<Format>, stream: SampleStream, offsetUs: Long): SampleStream {
        streamOffsetUs = offsetUs
        replay = if (formats.all { it.sampleMimeType == MimeTypes.APPLICATION_MEDIA3_CUES }) CueReplay(stream) else null
        return replay ?: stream
    }

    /** The cue samples read from [upstream], each kept once; [from] hands them out again, before what the upstream has not given yet. */
    private class CueReplay(val upstream: SampleStream) : SampleStream by upstream {
        private val read = TreeSet(compareBy<Pair<Long, ByteBuffer>> { it.first }.thenBy { it.second })
        private val again = ArrayDeque<Pair<Long, ByteBuffer>>()

        fun from(timeUs: Long) {
            val start = read.lastOrNull { it.first <= timeUs }?.first ?: Long.MIN_VALUE
            again.clear()
            read.filterTo(again) { it.first >= start }
        }

        // Every cue is read, so none is missing when a later start goes back to it.
        override fun skipData(positionUs: Long) = 0

        override fun readData(formatHolder: FormatHolder, buffer: DecoderInputBuffer, readFlags: Int): Int {
            again.removeFirstOrNull()?.let { (timeUs, data) ->
                // The buffer may still be marked as the end of the stream.
                buffer.clear()
                buffer.timeUs = timeUs
                buffer.ensureSpaceForWrite(data.remaining())
                buffer.data!!.put(data.duplicate())
                return C.RESULT_BUFFER_READ
            }
            while (true) {
                val result = upstream.readData(formatHolder, buffer, readFlags)
                if (result != C.RESULT_BUFFER_READ || buffer.isEndOfStream) return result
                val data = buffer.data!!
                // A cue read before (given again after a seek) comes from the replay alone.
                if (read.add(buffer.timeUs to ByteBuffer.wrap(data.array().copyOfRange(data.arrayOffset(), data.arrayOffset() + data.position()))))
                    return result
                buffer.clear()
            }
        }
    }
}

/*
 * Serves the main feature of a Blu-ray ISO read over HTTP as one transport stream for Media3. The
 * factory lazily picks and validates the feature title on the first open, then caches it so every
 * data source it creates reuses that title. Each data source opens an M2tsStream over the title's
 * single clip, limits reads to the requested range and passes read byte counts to an optional
 * reporter. Closing the factory closes the disc image it owns.
 */
package io.github.dalranor.sunnytv.core.playback.disc

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import java.io.Closeable
import kotlin.math.abs
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

internal class BlurayDataSource(client: OkHttpClient, url: String) : DataSource.Factory, Closeable {
    /**
     * An unparseable URL leaves image null, so every open then fails with a DiscPlaybackException.
     */
    private val image = url.toHttpUrlOrNull()?.let { HttpDiscImage(client, it) }
    private var title: BlurayTitle? = null
    private var reportBytes: ((Int) -> Unit)? = null

    fun setByteReporter(report: (Int) -> Unit) {
        reportBytes = report
    }

    private fun selectFeature(image: HttpDiscImage): BlurayTitle {
        // A cached title skips opening and checking the disc again on later opens.
        title?.let { return it }
        val disc = UdfDisc.open(image)
        // Reject DVD-Video images that have no BDMV root.
        if (disc.find("VIDEO_TS/VIDEO_TS.IFO") != null && disc.list("BDMV").isEmpty()) {
            throw DiscPlaybackException("这是 DVD ISO，当前仅支持蓝光 ISO 的正片播放。")
        }

        val selected = BlurayTitle.open(disc, image)
        // Only a single-clip main feature is supported; refuse multi-clip mains instead of
        // playing a subset of them.
        if (selected.clips.size != 1) throw DiscPlaybackException("这张蓝光的正片包含多个连续片段，当前版本无法完整播放。")
        val clip = selected.clips.single()
        // The clip must cover the whole presentation from packet 0, allowing a small tick
        // tolerance at both ends.
        val continuousTimeline = clip.presentation?.let { time ->
            time.startPacket == 0L &&
                abs(time.startTicks - clip.inTicks) <= 2_250L &&
                abs(time.endTicks - clip.outTicks) <= 2_250L
        } == true
        if (!continuousTimeline) throw DiscPlaybackException("此蓝光正片使用片段裁切或特殊时间轴，当前无法正确播放。")
        title = selected
        // Runs only after the title has passed every check and been cached.
        image.forgetMetadata()
        return selected
    }

    override fun createDataSource(): DataSource = object : BaseDataSource(true) {
        private var stream: M2tsStream? = null
        private var uri: Uri? = null
        private var remaining = 0L

        override fun open(dataSpec: DataSpec): Long {
            transferInitializing(dataSpec)
            val image = image ?: throw DiscPlaybackException("ISO 没有可读取的 HTTP 播放地址。")
            val selected = selectFeature(image)
            val opened = M2tsStream(image, selected.clips.single().file, selected.hasProtectionMetadata)
            // A position equal to the length is accepted and leaves 0 bytes remaining, so the
            // first read reports end of input.
            if (dataSpec.position > opened.length) throw DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE)
            remaining = opened.length - dataSpec.position
            if (dataSpec.length != C.LENGTH_UNSET.toLong()) remaining = minOf(remaining, dataSpec.length)
            opened.position = dataSpec.position
            stream = opened
            uri = dataSpec.uri
            transferStarted(dataSpec)
            // With an unset length, the result is the bytes from the position to the end, e.g. a
            // 1,000-byte stream opened at 400 gives 600.
            return if (dataSpec.length == C.LENGTH_UNSET.toLong()) remaining else dataSpec.length
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (length == 0) return 0
            if (remaining == 0L) return C.RESULT_END_OF_INPUT
            // Capping at remaining makes reads stop at the end of the requested range, even when
            // the stream holds more bytes.
            val wanted = minOf(remaining, length.toLong()).toInt()
            val read = checkNotNull(stream).read(buffer, offset, wanted)
            remaining -= read
            bytesTransferred(read)
            reportBytes?.invoke(read)
            return read
        }

        override fun getUri(): Uri? = uri

        override fun close() {
            try {
                stream?.close()
            } finally {
                stream = null
                // uri is set only just before transferStarted, so transferEnded fires only for
                // opens that got that far, and a repeated close does not fire it again.
                if (uri != null) {
                    uri = null
                    transferEnded()
                }
            }
        }
    }

    override fun close() {
        image?.close()
    }

    companion object {
        // URI of the main feature stream.
        val FEATURE_URI: Uri = Uri.parse("sunny-disc:///feature.ts")
    }
}

/*
 * Reads a disc image over HTTP with byte Range requests, exposing it as a DiscImage. readFully
 * splits reads into 64 KiB aligned pages from page(), which keeps up to 8 pages in an LRU cache
 * and charges each fetch against one shared 35-second, 512-request budget that forgetMetadata
 * resets. open sends one Range request, checks the reply's Content-Range, encoding, length, total
 * size and ETag, and learns the image size from the first valid reply. Calls in flight are tracked
 * so close() can cancel them, and each RangeBody removes its call when it is closed.
 */
package io.github.dalranor.sunnytv.core.playback.disc

import java.io.Closeable
import java.io.EOFException
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import kotlin.math.min
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.BufferedSource

class HttpDiscImage(
    private val client: OkHttpClient,
    private val url: HttpUrl
) : DiscImage, Closeable {
    /**
     * Calls in flight, guarded by synchronized(active). close() cancels every call in this set.
     */
    private val active = mutableSetOf<Call>()
    /**
     * -1 means the size is not yet known. It is set from the Content-Range total in open.
     */
    private var imageSize = -1L
    /**
     * First quoted ETag seen. A later, different quoted tag is treated as a changed image.
     */
    private var entityTag: String? = null
    private var metadataRequests = 0
    /**
     * 0 means the metadata time window has not started. The first uncached page read starts it.
     */
    private var metadataStarted = 0L
    @Volatile
    private var closed = false
    /** 最多保存 8 个元数据页的 LRU 缓存。 */
    private val metadata = object : LinkedHashMap<Long, ByteArray>(8, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, ByteArray>?): Boolean =
            size > 8
    }

    override val size: Long
        get() {
            // Any successful open sets imageSize, so fetching page 0 is enough to learn it.
            if (imageSize < 0L) {
                // 从首个 HTTP 区块得到镜像长度。
                page(0L)
            }
            return imageSize
        }

    override fun readFully(position: Long, target: ByteArray, offset: Int, length: Int) {
        require(offset >= 0 && length >= 0 && offset <= target.size - length)
        // Reading size here may itself fetch page 0. The check keeps every page read inside the
        // image.
        if (position < 0L || position > size - length.toLong()) throw EOFException("Disc metadata outside image")
        var disc = position
        var consumed = 0
        while (consumed < length) {
            // Example: disc 70000 gives pageStart 65536 and inPage 4464. The copy takes whatever
            // is left of that page, up to the bytes still wanted.
            val pageStart = (disc / PAGE_BYTES) * PAGE_BYTES
            val page = page(pageStart)
            val inPage = (disc - pageStart).toInt()
            val count = min(page.size - inPage, length - consumed)
            page.copyInto(target, destinationOffset = offset + consumed, startIndex = inPage, endIndex = inPage + count)
            consumed += count
            disc += count
        }
    }

    private fun page(start: Long): ByteArray {
        metadata[start]?.let { return it }
        if (metadataStarted == 0L) metadataStarted = System.nanoTime()

        /** 所有元数据请求共享同一个时间上限和总请求数上限。 */
        fun fetch(position: Long, length: Long): RangeBody {
            // The remaining time is also passed as the call timeout, so no single request outlives
            // the shared window.
            val remaining = METADATA_TIMEOUT_NANOS - (System.nanoTime() - metadataStarted)
            if (remaining <= 0L || ++metadataRequests > MAX_METADATA_REQUESTS) {
                throw DiscRangeException("读取光盘目录超过时限或读取上限，请检查 CD2／网盘连接。")
            }
            return open(position, length, remaining)
        }

        val expectedLength = if (imageSize < 0L) PAGE_BYTES else min(PAGE_BYTES, imageSize - start)
        val expected: Int
        val page: ByteArray
        var read: Int
        fetch(start, expectedLength).use { initialBytes ->
            expected = min(PAGE_BYTES, imageSize - start).toInt()
            page = ByteArray(expected)
            read = initialBytes.readFullyInto(page, 0)
        }
        // The server may return less than asked, down to the minimum in open, so the rest is
        // requested in further ranges.
        while (read < expected) {
            fetch(start + read, (expected - read).toLong()).use { read += it.readFullyInto(page, read) }
        }
        // A page is cached only once it is completely filled.
        metadata[start] = page
        return page
    }

    /** 丢弃元数据缓存并重置读取限制。 */
    fun forgetMetadata() {
        // imageSize and entityTag are kept, so a changed image is still detected after a reset.
        metadata.clear()
        metadataRequests = 0
        metadataStarted = 0L
    }

    fun open(position: Long, length: Long, timeoutNanos: Long? = null): RangeBody {
        // This guard keeps position + length - 1 from overflowing.
        if (position < 0L || length <= 0L || position > Long.MAX_VALUE - length) {
            throw EOFException("Invalid disc range")
        }
        if (imageSize >= 0L && position > imageSize - length) throw EOFException("Disc range outside image")
        val end = position + length - 1L
        val request = Request.Builder()
            .url(url)
            .header("Range", "bytes=$position-$end")
            .header("Accept-Encoding", "identity")
            .build()
        val call = client.newCall(request)
        timeoutNanos?.let { call.timeout().timeout(it, TimeUnit.NANOSECONDS) }
        var response: Response? = null
        // Registering under the same lock that close() uses means either close() sees this call
        // and cancels it, or this code sees closed and stops.
        synchronized(active) {
            if (closed) throw InterruptedIOException("Disc source closed")
            active += call
        }
        try {
            response = call.execute()
            val coding = response.header("Content-Encoding")
            // 带压缩编码的分段响应不能按字节分页，按不支持 Range 处理。
            val range = response.header("Content-Range")
                ?.let(CONTENT_RANGE::matchEntire)?.groupValues
            val first = range?.get(1)?.toLongOrNull()
            val last = range?.get(2)?.toLongOrNull()
            val total = range?.get(3)?.toLongOrNull()
            // 响应须从请求位置开始、不越过请求末尾与镜像末尾，且长度不少于最小响应字节数。
            val validRange = (coding == null || coding.equals("identity", ignoreCase = true)) &&
                total != null && total > 0L &&
                first == position &&
                last != null && last >= position && last <= min(end, total - 1L) &&
                last - position + 1L >= min(MIN_RESPONSE_BYTES, min(end - position + 1L, total - position))
            if (
                response.code == 200 ||
                (response.code == 206 && !validRange)
            ) {
                throw DiscRangeException("此播放地址不支持准确的 HTTP 分段读取（Range），无法直接播放 ISO。")
            }
            if (response.code != 206 || total == null || last == null) {
                throw DiscRangeException("读取 ISO 区段失败（HTTP ${response.code}）。")
            }
            val bodyLength = last - position + 1L
            val body = response.body ?: throw EOFException("Empty disc range")
            // contentLength() is -1 when unknown, and then this check is skipped.
            if (body.contentLength() >= 0L && body.contentLength() != bodyLength) {
                throw DiscRangeException("ISO 区段长度与服务器声明不一致。")
            }
            // Only tags wrapped in quotes are kept, so weak tags starting with W/ are ignored.
            val tag = response.header("ETag")?.takeIf { it.startsWith('"') && it.endsWith('"') }
            if (imageSize >= 0L && (imageSize != total || entityTag != null && tag != null && entityTag != tag)) {
                throw DiscRangeException("播放期间 ISO 内容发生变化，请重新打开。")
            }
            imageSize = total
            if (entityTag == null) entityTag = tag
            val opened = response
            // After a successful return, the caller owns the response and must close the RangeBody
            // to free the call.
            return RangeBody(bodyLength, body.source()) {
                try { opened.close() } finally { synchronized(active) { active -= call } }
            }
        } catch (error: Throwable) {
            try {
                response?.close()
            } finally {
                synchronized(active) { active -= call }
            }
            throw error
        }
    }

    /**
     * Cancelling is done outside the lock. Blocked execute or body reads then fail with an
     * IOException.
     */
    override fun close() {
        // 取消正在进行的请求，以中断阻塞中的读取。
        val pending = synchronized(active) {
            closed = true
            active.toList()
        }
        pending.forEach(Call::cancel)
    }

    class RangeBody(
        val length: Long,
        val source: BufferedSource,
        private val release: () -> Unit
    ) : Closeable {
        /**
         * Reads exactly length bytes into target at offset and returns that count. It throws
         * EOFException if the stream ends early.
         */
        fun readFullyInto(target: ByteArray, offset: Int): Int {
            var count = 0
            val expected = length.toInt()
            while (count < expected) {
                val read = source.read(target, offset + count, expected - count)
                if (read <= 0) throw EOFException("Disc range ended unexpectedly")
                count += read
            }
            return count
        }

        override fun close() = release()
    }

    private companion object {
        const val PAGE_BYTES = 64L * 1024L
        const val MIN_RESPONSE_BYTES = 16L * 1024L
        const val MAX_METADATA_REQUESTS = 512
        val METADATA_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(35L)

        val CONTENT_RANGE = Regex(
            "bytes ([0-9]+)-([0-9]+)/([0-9]+)",
            RegexOption.IGNORE_CASE
        )
    }
}

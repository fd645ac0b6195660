/*
 * Follows chains of STRM text files to a final media URL, either ahead of time with a short-lived
 * cache or on demand. prepare resolves the chain on an isolated, time-limited client and caches
 * the entry and its target. resolve uses that cache once, or resolves live if it has nothing
 * usable. A generation counter guarded by lockObject lets clearPrepared, resolve and newer prepare
 * calls discard the late results of prepares still in flight.
 */
package io.github.dalranor.sunnytv.source.strm

import io.github.dalranor.sunnytv.core.network.HttpPolicy
import io.github.dalranor.sunnytv.core.network.SourceException
import io.github.dalranor.sunnytv.core.network.bytes
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/** 仅跟 redirect 链，不下载媒体本体。 */
class StrmResolver(
    private val client: OkHttpClient,
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000 },
    private val prepareTimeoutMs: Long = PREPARE_CALL_TIMEOUT_MS,
) {
    // One cached resolution; createdMs comes from nowMs, so it is only comparable with later nowMs
    // readings.
    private data class Prepared(val entry: String, val target: String, val createdMs: Long)

    private val lockObject = Any()
    private var prepared: Prepared? = null
    // 同步清理成功后使旧 prepare 完成结果失效，避免它稍后写回预解析结果。
    private var generation = 0L

    init {
        require(prepareTimeoutMs in 1..PREPARE_CALL_TIMEOUT_MS)
    }

    // Built fresh on every prepare call; the network interceptor runs on every hop, including
    // redirects.
    private fun prepareClient(): OkHttpClient =
        isolatedStrmPreparationBuilder(client)
            .callTimeout(prepareTimeoutMs, TimeUnit.MILLISECONDS)
            .addNetworkInterceptor { chain ->
                // 网络拦截器对每一跳生效：只允许 STRM 文本请求。
                if (!StrmParser.looksLikeStrm(chain.request().url.toString())) {
                    throw SourceException("预解析仅允许明确的 STRM 文本")
                }
                val response = chain.proceed(chain.request())
                val type = response.body?.contentType()
                val nonText = type?.type in setOf("video", "audio") ||
                    type?.subtype in setOf("vnd.apple.mpegurl", "x-mpegurl", "dash+xml")
                if (nonText) {
                    // 关闭未消费的响应体，避免继续传输媒体数据。
                    response.close()
                    throw SourceException("预解析不读取视频或播放清单")
                }
                response
            }.build()

    /** 预解析 STRM 入口；成功时缓存解析终点。 */
    suspend fun prepare(entryUrl: String): Boolean {
        if (!StrmParser.looksLikeStrm(entryUrl)) return clearPrepared().let { false }
        // 新一轮预解析递增世代，使旧的进行中结果失效。
        val attemptGeneration = synchronized(lockObject) {
            // Cache hit: return true from prepare without any network call.
            prepared?.takeIf { it.entry == entryUrl && fresh(it) }?.let { return true }
            generation += 1
            prepared = null
            generation
        }
        return try {
            resolveUncached(prepareClient(), entryUrl).let { target ->
                synchronized(lockObject) {
                    // Example: this attempt took generation 5 and a clearPrepared moved it to 6,
                    // so the result is dropped and prepare returns false.
                    if (attemptGeneration != generation) return false
                    prepared = Prepared(entryUrl, target, nowMs())
                    true
                }
            }
        } catch (cancelled: CancellationException) {
            // 取消时使本次世代失效，防止滞后结果写回。
            synchronized(lockObject) {
                if (attemptGeneration == generation) {
                    generation += 1
                    prepared = null
                }
            }
            throw cancelled
        } catch (_: Exception) {
            // Other failures leave the generation unchanged and only drop the cache if no newer
            // attempt owns it.
            synchronized(lockObject) { if (attemptGeneration == generation) prepared = null }
            false
        }
    }

    /** 清空预解析结果并使进行中的预解析失效。 */
    fun clearPrepared() {
        synchronized(lockObject) {
            generation += 1
            prepared = null
        }
    }

    private fun fresh(value: Prepared): Boolean {
        val age = nowMs() - value.createdMs
        // Example: created at 1000, so it is fresh at 20999 and stale at 21000; a negative age is
        // also stale.
        return age in 0 until PREPARED_TTL_MS
    }

    /** 仅在该入口成功写入属于自身世代的缓存后返回解析终点。 */
    suspend fun prepareTarget(entryUrl: String): String? =
        prepare(entryUrl).takeIf { it }?.let {
            synchronized(lockObject) {
                // May still be null if resolve or clearPrepared ran between prepare returning and
                // this read.
                prepared?.takeIf { cached ->
                    cached.entry == entryUrl && fresh(cached)
                }?.target
            }
        }

    /** 解析 entryUrl 直到真实媒体 URL。 */
    suspend fun resolve(entryUrl: String): String {
        val cached = synchronized(lockObject) {
            val value = prepared
            prepared = null
            // 同步使仍在预解析中的旧网络结果失效，不管该结果是否仍会匹配当前入口。
            generation += 1
            // The cache is one-shot: it is taken and cleared whether or not it matches entryUrl.
            value?.takeIf { it.entry == entryUrl && fresh(it) }?.target
        }
        if (cached != null) return cached
        // The fallback uses the original client, without the prepare interceptor or
        // prepareTimeoutMs.
        return resolveUncached(client, entryUrl)
    }

    private suspend fun resolveUncached(transport: OkHttpClient, entryUrl: String): String {
        var current = entryUrl
        val seen = LinkedHashSet<String>()
        while (StrmParser.looksLikeStrm(current)) {
            // Each URL is checked against all URLs already visited on this chain before the next
            // fetch.
            StrmParser.checkRecursion(current, seen)
            seen += current
            val req = Request.Builder().url(current).build()
            current = StrmParser.parse(transport.bytes(req, 64 * 1024))
        }
        HttpPolicy.validate(current)
        return current
    }

    companion object {
        private const val PREPARED_TTL_MS = 20_000L
        private const val PREPARE_CALL_TIMEOUT_MS = 5_000L
    }
}

package io.github.dalranor.sunnytv.core.network

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Reads release files from one update folder ([root]), optionally with HTTP basic credentials.
 * HTTPS is required, except on the loopback address (a local stand-in server).
 */
class UpdateTransport(
    root: String,
    private val user: String,
    private val password: String,
    private val client: OkHttpClient = defaultClient,
) {
    val root: HttpUrl = HttpPolicy.serverBase(root).toHttpUrl().also {
        require(it.isHttps || isLoopback(it.host)) { "更新服务器必须使用 HTTPS" }
    }

    /** The address of [name], which must be a plain file name inside [root]. */
    fun url(name: String): HttpUrl {
        require(
            name.isNotBlank() && name.length <= 255 && name != "." && name != ".." &&
                name.none { it == '/' || it == '\\' || it.isISOControl() },
        ) { "更新文件名无效" }
        return root.newBuilder().addPathSegment(name).build()
    }

    /**
     * Streams [name] into [sink] (a buffer and how many of its bytes are filled), failing when it
     * is longer than [limit] bytes, and returns its size. A non-2xx status fails with
     * [SourceException]; cancelling the coroutine interrupts the read.
     */
    suspend fun fetch(name: String, limit: Long, sink: (ByteArray, Long) -> Unit): Long {
        require(limit > 0) { "Invalid limit" }
        val request = Request.Builder().url(url(name)).apply {
            if (user.isNotEmpty()) header("Authorization", Credentials.basic(user, password))
        }.build()
        return runInterruptible(Dispatchers.IO) {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw SourceException(statusMessage(response.code), response.code)
                }
                val body = response.body ?: throw SourceException("更新服务器没有返回内容")
                if (body.contentLength() > limit) throw SourceException("更新文件超过大小上限")
                var total = 0L
                val buffer = ByteArray(64 * 1024)
                body.byteStream().use { input ->
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        if (total > limit) throw SourceException("更新文件超过大小上限")
                        sink(buffer, read.toLong())
                    }
                }
                total
            }
        }
    }

    private companion object {
        val defaultClient: OkHttpClient by lazy {
            SafeHttp().client.newBuilder().readTimeout(60, TimeUnit.SECONDS).build()
        }

        fun isLoopback(host: String): Boolean =
            host == "localhost" || host == "::1" || host.matches(Regex("127(\\.[0-9]{1,3}){3}"))
    }
}

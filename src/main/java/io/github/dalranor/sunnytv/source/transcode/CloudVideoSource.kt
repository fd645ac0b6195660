/*
 * Talks to a cloud video HTTP service under the fixed /api/cloud-video/ path of origin, using one
 * asset token for every request. The usual order is discover to list the playable variants, then
 * create with a chosen variant id to get a Session holding a checked playlist URL and token, then
 * stop to delete that session. Every request goes through call, which turns OkHttp's async
 * callback into a suspend result and maps HTTP failures to SourceException. JSON requests also go
 * through post, which checks the protocol tag. Replies are checked with require, so a bad reply
 * throws IllegalArgumentException rather than SourceException.
 */
package io.github.dalranor.sunnytv.source.transcode

import io.github.dalranor.sunnytv.core.network.SafeHttp
import io.github.dalranor.sunnytv.core.network.SourceException

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.max

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

class CloudVideoSource(
    http: SafeHttp,
    private val origin: HttpUrl,
    private val assetToken: String,
) {
    /**
     * The 60-second call timeout covers the whole exchange, including reading the body in call.
     */
    private val client =
        http.playbackClient.newBuilder().callTimeout(60, TimeUnit.SECONDS).build()

    data class Variant(
        val id: String,
        val width: Int,
        val height: Int,
        val bandwidth: Long,
    ) {
        // Uses the longer side, so portrait video ranks the same: 1080×1920 gives 1920, which is
        // "1080P". A size below 1280 falls back to the raw size, such as "1000×700".
        val badge: String
            get() = when (max(width, height)) {
                in 3840..Int.MAX_VALUE -> "4K"
                in 2560..3839 -> "2K"
                in 1920..2559 -> "1080P"
                in 1280..1919 -> "720P"
                else -> "${width}×$height"
            }
        // Locale.ROOT keeps the decimal point a dot on any device locale, for example bandwidth
        // 8_500_000 is shown as "8.5".
        val label: String
            get() = "115 云端 · $badge · ${String.format(Locale.ROOT, "%.1f", bandwidth / 1_000_000.0)} Mbps"
        val qualityId: String
            get() = "115:$id"
    }

    data class Session(
        val id: String,
        val token: String,
        val url: String,
        val variant: Variant,
        val delivery: String,
    )

    /**
     * encodedPath replaces the whole path of origin and does not escape its argument, so callers
     * pass only fixed segments or ids that are already checked as hex.
     */
    private fun endpoint(path: String): HttpUrl =
        origin.newBuilder().encodedPath("/api/cloud-video/$path").build()

    private suspend fun call(builder: Request.Builder): String =
        suspendCancellableCoroutine { continuation ->
            val httpCall = client.newCall(builder.build())
            /**
             * Cancelling the coroutine cancels the HTTP call. The onFailure that follows sees an
             * inactive continuation and does not resume it again.
             */
            continuation.invokeOnCancellation { httpCall.cancel() }
            httpCall.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // The isActive guards stop a second resume, which would throw.
                    if (continuation.isActive) continuation.resumeWithException(
                        SourceException("115 云端服务连接失败"),
                    )
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        try {
                            // Any non-2xx status becomes a SourceException whose message is chosen
                            // by the status code.
                            if (!it.isSuccessful) throw SourceException(
                                when (it.code) {
                                    401 -> "115 登录已过期，请在 MediaIndex 重新扫码登录"
                                    403 -> "云端播放授权已失效，请重新打开影片"
                                    404, 405 -> "此 MediaIndex 尚未提供 115 云端清晰度"
                                    409 -> "115 暂无可用云端流，请检查登录态、权限或转码状态"
                                    429 -> "云端播放服务繁忙，请稍后重试"
                                    else -> "115 云端请求失败（HTTP ${it.code}）"
                                },
                            )
                            val body = it.body ?: throw SourceException("云端服务响应为空")
                            // Read at most 64 KiB of response body.
                            val bytes = body.byteStream().use { stream ->
                                val out = ByteArrayOutputStream()
                                val buffer = ByteArray(4096)
                                while (true) {
                                    val read = stream.read(buffer)
                                    if (read < 0) break
                                    // The size is checked before writing, so the buffer never goes
                                    // past 65,536 bytes. With 64,000 bytes held and 4,096 more
                                    // read, the total is 68,096 and the call throws. A body of
                                    // exactly 65,536 bytes is accepted.
                                    if (out.size() + read > 65_536) throw SourceException("云端服务响应过大")
                                    out.write(buffer, 0, read)
                                }
                                out.toByteArray()
                            }
                            if (continuation.isActive) {
                                continuation.resume(bytes.toString(Charsets.UTF_8))
                            }
                        } catch (e: Exception) {
                            // A SourceException passes through unchanged. Any other error, such as
                            // an IOException while reading, is wrapped with a generic message.
                            if (continuation.isActive) {
                                continuation.resumeWithException(
                                    e as? SourceException ?: SourceException("云端服务响应无效"),
                                )
                            }
                        }
                    }
                }
            })
        }

    /**
     * A body that is not JSON throws JSONException here, outside call's error mapping.
     */
    private suspend fun post(path: String, body: JSONObject): JSONObject {
        val json = JSONObject(
            call(
                Request.Builder()
                    .url(endpoint(path))
                    .post(body.toString().toRequestBody("application/json".toMediaType())),
            ),
        )
        require(json.optString("protocol") == "mediaindex-cloud-video-v1")
        return json
    }

    /**
     * getString, getInt and getLong throw JSONException if a field is missing. The checks then
     * require a 32-character lowercase hex id, both sides in 1..16384 and bandwidth in
     * 1..1,000,000,000.
     */
    private fun variant(json: JSONObject): Variant {
        val v = Variant(
            id = json.getString("id"),
            width = json.getInt("width"),
            height = json.getInt("height"),
            bandwidth = json.getLong("bandwidth"),
        )
        require(v.id.matches(Regex("[0-9a-f]{32}")))
        require(v.width in 1..16384 && v.height in 1..16384)
        require(v.bandwidth in 1..1_000_000_000L)
        return v
    }

    suspend fun discover(): List<Variant> {
        val json = post("discover", JSONObject().put("assetToken", assetToken))
        val variants = json.getJSONArray("variants")
        // A reply must list 1 to 32 variants, and ids must be unique. The server's order is kept.
        require(variants.length() in 1..32)
        val parsed = (0 until variants.length()).map { variant(variants.getJSONObject(it)) }
        require(parsed.distinctBy { it.id }.size == parsed.size)
        return parsed
    }

    suspend fun create(id: String, delivery: String = "direct"): Session {
        // Both arguments are checked before any network request is made.
        require(id.matches(Regex("[0-9a-f]{32}")))
        require(delivery in setOf("direct", "proxy"))
        val json = post(
            "sessions",
            JSONObject()
                .put("assetToken", assetToken)
                .put("variantId", id)
                .put("delivery", delivery),
        )
        val sessionId = json.getString("sessionId")
        val token = json.getString("sessionToken")
        require(sessionId.matches(Regex("[0-9a-f]{32}")))
        require(token.matches(Regex("[A-Za-z0-9_-]{32,128}")))
        val playlistUrl = json.getString("playlistUrl")
        // resolve accepts a relative or absolute playlistUrl and returns null if it cannot be
        // parsed.
        val resolved = origin.resolve(playlistUrl) ?: throw SourceException("云端播放地址无效")
        // The playlist must stay on the same origin and point at this session, carrying only its token.
        require(resolved.scheme == origin.scheme && resolved.host == origin.host && resolved.port == origin.port)
        require(resolved.username.isEmpty() && resolved.password.isEmpty() && resolved.fragment == null)
        // The query must have only "st", given once, and equal to the session token.
        require(
            resolved.encodedPath == "/api/cloud-video/sessions/$sessionId/index.m3u8" &&
                resolved.queryParameterNames == setOf("st") &&
                resolved.queryParameterValues("st") == listOf(token),
        )
        // The server must echo the requested delivery mode and id, and must use HLS VOD seeking.
        require(json.optString("seekMode") == "hls-vod")
        require(json.optString("delivery") == delivery)
        val selected = variant(json.getJSONObject("variant"))
        require(selected.id == id)
        return Session(sessionId, token, resolved.toString(), selected, delivery)
    }

    /**
     * Sends DELETE to the session path with the token as "st" and ignores the reply body. Failures
     * surface as SourceException.
     */
    suspend fun stop(session: Session) {
        call(
            Request.Builder().url(
                endpoint("sessions/${session.id}").newBuilder()
                    .addQueryParameter("st", session.token)
                    .build(),
            ).delete(),
        )
    }
}

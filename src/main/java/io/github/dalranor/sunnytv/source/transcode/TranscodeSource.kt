package io.github.dalranor.sunnytv.source.transcode

import io.github.dalranor.sunnytv.core.network.SafeHttp
import io.github.dalranor.sunnytv.core.network.bytes
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 服务端（NAS）转码：一个播放会话占用转码服务的一个名额，直到停止。与 [CloudVideoSource] 同源，
 * 会话由 id 和令牌标识。
 */
class TranscodeSource(
    http: SafeHttp,
    private val origin: HttpUrl,
) {
    private val client = http.playbackClient.newBuilder().callTimeout(30, TimeUnit.SECONDS).build()

    data class Session(
        val id: String,
        val token: String,
        val url: String,
    )

    /** Keeps [session] alive, or with [stop] ends it and frees its slot; a failure throws. */
    suspend fun control(session: Session, stop: Boolean) {
        val url = origin.newBuilder().encodedPath("/api/transcode/sessions/")
            .addPathSegment(session.id).addPathSegment("control")
            .addQueryParameter("st", session.token).build()
        client.bytes(
            Request.Builder().url(url)
                .post(JSONObject().put("stop", stop).toString().toRequestBody("application/json".toMediaType()))
                .build(),
            64 * 1024,
        )
    }

    companion object {
        /** Consecutive failures of one segment allowed while the server is still transcoding it. */
        const val MAX_PENDING_RETRIES = 20

        /**
         * A transcoded segment that is not written yet answers 404 (or 503 while the transcoder
         * starts): such a segment load is retried, up to [MAX_PENDING_RETRIES] times.
         */
        fun retryPendingSegment(status: Int?, retryCount: Int, isSegment: Boolean): Boolean =
            isSegment && (status == 404 || status == 503) && retryCount <= MAX_PENDING_RETRIES
    }
}

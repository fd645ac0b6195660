package io.github.dalranor.sunnytv.core.playback

import androidx.media3.common.PlaybackException

/** When a failed load is retried by itself, and after how long. */
object PlaybackRecovery {
    /** Cloud streams get up to this many retries, doubling the wait from one second. */
    const val CLOUD_RETRIES = 3

    private val networkCodes = setOf(
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
    )
    private val transientCauses = setOf("SocketTimeoutException", "SocketException", "EOFException", "ProtocolException")

    /** A stream that already played and then lost its connection is retried once. */
    fun shouldRetry(autoRetryCount: Int, errorCode: Int, hasRendered: Boolean, causeNames: List<String>): Boolean =
        autoRetryCount == 0 && hasRendered && transient(errorCode, causeNames)

    /**
     * The wait before the next cloud retry, or null to give up: on a lost connection, a server
     * error (5xx) or a rate limit (429), at most CLOUD_RETRIES times.
     */
    fun cloudRetryDelay(retryCount: Int, errorCode: Int, httpStatus: Int?, causeNames: List<String>): Long? {
        if (retryCount !in 1..CLOUD_RETRIES) return null
        val retryable = transient(errorCode, causeNames) || httpStatus == 429 || httpStatus in 500..599
        return if (retryable) 1_000L shl (retryCount - 1) else null
    }

    private fun transient(errorCode: Int, causeNames: List<String>): Boolean =
        errorCode in networkCodes || causeNames.any { it in transientCauses }
}

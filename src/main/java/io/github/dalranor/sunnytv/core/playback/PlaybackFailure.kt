package io.github.dalranor.sunnytv.core.playback

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import java.net.SocketTimeoutException

/** Reads a load failure's cause chain into the facts that PlaybackRecovery decides on. */
object PlaybackFailure {
    fun errorCodeOf(error: Throwable): Int {
        val chain = chain(error)
        chain.filterIsInstance<PlaybackException>().firstOrNull()?.let { return it.errorCode }
        return when {
            chain.any { it is HttpDataSource.InvalidResponseCodeException } -> PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
            chain.any { it is SocketTimeoutException } -> PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
            chain.any { it is HttpDataSource.HttpDataSourceException } -> PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
            else -> PlaybackException.ERROR_CODE_IO_UNSPECIFIED
        }
    }

    /** The simple class names of the error and its causes, outermost first. */
    fun causeNames(error: Throwable): List<String> = chain(error).map { it.javaClass.simpleName }

    private fun chain(error: Throwable): List<Throwable> =
        generateSequence(error) { it.cause }.take(16).toList()
}

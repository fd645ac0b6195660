package io.github.dalranor.sunnytv.core.network

import java.io.IOException

/**
 * A failure whose message is written for the user (see [safeError]). It is an [IOException] so that
 * OkHttp interceptors may throw it and calls report it through their normal failure path.
 * [httpStatus] is the HTTP status that caused it, when one did.
 */
class SourceException(
    message: String,
    val httpStatus: Int? = null,
    cause: Throwable? = null,
) : IOException(message, cause)

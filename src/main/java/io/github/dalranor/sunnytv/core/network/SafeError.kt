package io.github.dalranor.sunnytv.core.network

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.json.JSONException

private const val MAX_MESSAGE = 300

/**
 * The message to show the user for [error]. Messages the app wrote for the user
 * ([SourceException], and `require`/`check` failures worded in Chinese) are shown as they are;
 * anything else (library messages, which may carry addresses, tokens or stack details) is replaced
 * by a fixed description of its kind. The result is never blank and never contains an address.
 */
fun safeError(error: Throwable): String {
    val own = error.message?.trim().orEmpty()
    return when (error) {
        is SourceException -> own.takeIf(::isShowable)
            ?: error.httpStatus?.let(::statusMessage)
            ?: "服务器返回的数据无效"
        is UnknownHostException -> "无法解析服务器地址，请检查地址和网络"
        is ConnectException, is NoRouteToHostException -> "无法连接服务器，请检查地址、端口和网络"
        is InterruptedIOException -> "连接服务器超时，请稍后重试"
        is SSLException -> "安全连接失败，请检查 HTTPS 证书或改用正确的地址"
        is JSONException -> "服务器返回的数据格式不正确"
        is IOException -> error.cause?.takeIf { it is SourceException }?.let(::safeError)
            ?: "网络请求失败，请检查网络后重试"
        is IllegalArgumentException, is IllegalStateException ->
            own.takeIf { isShowable(it) && isAppWritten(it) }
                ?: error.cause?.let(::safeError)
                ?: "输入或服务器数据无效"
        else -> error.cause?.takeIf { it !== error }?.let(::safeError) ?: "操作失败，请稍后重试"
    }.take(MAX_MESSAGE)
}

private fun isShowable(message: String) =
    message.isNotBlank() && "://" !in message && message.none { it.isISOControl() && it != '\n' }

// The app words its own messages in Chinese; libraries word theirs in English.
private fun isAppWritten(message: String) = message.any { it in '\u4e00'..'\u9fff' }

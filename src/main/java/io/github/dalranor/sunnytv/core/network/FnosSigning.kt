/*
 * Builds the query-string signature for API requests from a key, the request path, a nonce, a
 * timestamp and an MD5 of the request data. subtitleHeader first extracts the file segment from a
 * subtitle download URL. It then signs that segment with queryData's sorted, decoded query
 * parameters.
 */
package io.github.dalranor.sunnytv.core.network

import java.security.MessageDigest
import java.security.SecureRandom
import okhttp3.HttpUrl

/** 飞牛 API 请求签名。 */
object FnosSigning {
    private const val KEY = "FNOS_API_KEY_PLACEHOLDER"
    private const val SECRET = "FNOS_API_SECRET_PLACEHOLDER"
    private val random = SecureRandom()

    /**
     * Always a six-digit value from 100000 to 999999.
     */
    fun nonce(): String = (100_000 + random.nextInt(900_000)).toString()

    private fun md5(value: String): String = MessageDigest.getInstance("MD5")
        .digest(value.toByteArray())
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    fun sign(path: String, data: String = "", nonce: String = nonce(),
             timestamp: Long = System.currentTimeMillis()): String {
        // The fields are joined with "_" in a fixed order and hashed to lowercase hex, so any
        // change to the order changes every signature.
        val sign = md5(listOf(KEY, path, nonce, timestamp.toString(), md5(data), SECRET).joinToString("_"))
        return "nonce=$nonce&timestamp=$timestamp&sign=$sign"
    }

    /** 字幕文件地址的数据签名使用已解码的规范查询参数。 */
    fun queryData(url: HttpUrl): String = url.queryParameterNames.sorted()
        .flatMap { name -> url.queryParameterValues(name).map { "$name=${it.orEmpty()}" } }
        .joinToString("&")

    /** 只为字幕下载接口地址生成签名；其他地址返回 null。 */
    fun subtitleHeader(url: HttpUrl, sourceBase: HttpUrl): String? {
        val prefix = sourceBase.encodedPath.trimEnd('/') + "/api/v1/subtitle/dl/"
        // If the URL path is base + "/api/v1/subtitle/dl/abc", the segment is "abc". If the URL
        // equals a base ending in "/v/api/v1/subtitle/dl/abc", it is also "abc".
        val signedPath = when {
            url.encodedPath.startsWith(prefix) -> url.encodedPath.removePrefix(prefix)
            url.encodedPath == sourceBase.encodedPath -> {
                val directBase = "/v/api/v1/subtitle/dl/"
                val index = sourceBase.encodedPath.lastIndexOf(directBase)
                if (index < 0) return null
                sourceBase.encodedPath.substring(index + directBase.length)
            }
            else -> return null
        }
        // Only a single non-blank segment is signed, so raw or percent-encoded slashes and
        // backslashes lead to null.
        if (signedPath.isBlank() || '/' in signedPath || "%2f" in signedPath.lowercase() || "%5c" in signedPath.lowercase()) return null
        return sign("/v/api/v1/subtitle/dl/$signedPath", queryData(url))
    }
}

package io.github.dalranor.sunnytv.core.network

import java.net.URI
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The rules every address the app contacts must pass: HTTP or HTTPS with a host, and no user name
 * or password inside the address (credentials travel in headers, never in URLs).
 */
object HttpPolicy {
    private const val MAX_LENGTH = 8192

    /**
     * Parses [url] under the policy. Throws [IllegalArgumentException] with a user-facing message
     * for a blank, unparsable, non-HTTP(S) or credential-carrying address. The result is a
     * [URI] whose `path` is decoded and whose `rawPath` keeps the percent-encoding.
     */
    fun validate(url: String): URI = parse(url).toUri()

    /**
     * A server or folder address as typed by the user: trimmed, `http://` assumed when no scheme is
     * given, query and fragment dropped, and the path ended with `/` so it names a directory.
     */
    fun serverBase(raw: String): String {
        val text = raw.trim()
        require(text.isNotEmpty()) { "请填写服务器地址" }
        val withScheme = if ("://" in text) text else "http://$text"
        val url = parse(withScheme)
        val builder = url.newBuilder().query(null).fragment(null)
        if (!url.encodedPath.endsWith("/")) builder.encodedPath(url.encodedPath + "/")
        return builder.build().toString()
    }

    /**
     * True when [url] lies inside [base]: same scheme, host and port, no credentials, and a path
     * equal to the base path or below it as a directory ("/a" covers "/a/b" but not "/ab").
     * Dot segments are resolved first, and an encoded slash or backslash below the base is
     * refused. The queries of both are ignored. Unparsable input gives false rather than throwing.
     */
    fun isScoped(url: String, base: String): Boolean {
        val target = runCatching { parse(url) }.getOrNull() ?: return false
        val root = runCatching { parse(base) }.getOrNull() ?: return false
        if (target.scheme != root.scheme || target.host != root.host || target.port != root.port) {
            return false
        }
        val path = target.encodedPath
        val basePath = root.encodedPath
        if (path == basePath) return true
        val prefix = if (basePath.endsWith("/")) basePath else "$basePath/"
        if (!path.startsWith(prefix)) return false
        val rest = path.substring(prefix.length).lowercase()
        return "%2f" !in rest && "%5c" !in rest
    }

    /**
     * Resolves [reference] (absolute or relative, as in a playlist or a WebDAV listing) against
     * [base] and returns the result as a string, which must itself pass [validate]; a reference to
     * any other scheme (rtmp://, file:, ...) throws [IllegalArgumentException].
     */
    fun resolveReference(base: String, reference: String): String {
        val root = parse(base)
        val resolved = root.resolve(reference.trim())
            ?: throw IllegalArgumentException("仅支持 HTTP / HTTPS 地址")
        return parse(resolved.toString()).toString()
    }

    /** [validate] as an OkHttp [HttpUrl]. */
    internal fun parse(url: String): HttpUrl {
        require(url.isNotBlank()) { "请填写服务器地址" }
        require(url.length <= MAX_LENGTH) { "地址过长" }
        val parsed = url.toHttpUrlOrNull()
            ?: throw IllegalArgumentException("请填写以 http 或 https 开头的有效地址")
        require(parsed.username.isEmpty() && parsed.password.isEmpty()) {
            "地址中不能包含账号或密码，请在账号和密码栏填写"
        }
        return parsed
    }
}

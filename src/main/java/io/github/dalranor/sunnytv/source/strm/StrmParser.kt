package io.github.dalranor.sunnytv.source.strm

import io.github.dalranor.sunnytv.core.network.HttpPolicy
import io.github.dalranor.sunnytv.core.network.SourceException

/** STRM 文本：文件内容是一行媒体地址，地址本身也可以是另一个 STRM。 */
object StrmParser {
    /** Longest chain of STRM files followed before giving up. */
    const val MAX_DEPTH = 8

    /**
     * True for an HTTP / HTTPS address whose decoded path ends in ".strm" (any case); the query is
     * not part of the path, so "a.strm?token=x" counts. Anything unparsable is not STRM.
     */
    fun looksLikeStrm(url: String): Boolean =
        runCatching { HttpPolicy.validate(url).path }.getOrNull()
            ?.endsWith(".strm", ignoreCase = true) == true

    /** Refuses an address already followed in this chain, and a chain past [MAX_DEPTH]. */
    fun checkRecursion(url: String, seen: Set<String>) {
        if (url in seen) throw SourceException("STRM 文件互相引用，无法解析播放地址")
        if (seen.size >= MAX_DEPTH) throw SourceException("STRM 嵌套层数超过 $MAX_DEPTH 层")
    }

    /**
     * The target address: the first non-blank line of the UTF-8 text, trimmed, a leading byte-order
     * mark dropped. The caller validates it.
     */
    fun parse(bytes: ByteArray): String =
        String(bytes, Charsets.UTF_8).removePrefix("\uFEFF").lineSequence()
            .map(String::trim).firstOrNull(String::isNotEmpty)
            ?: throw SourceException("STRM 文件中没有播放地址")
}

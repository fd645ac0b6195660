/*
 * Pairs fetched bytes with their URL, comparing and hashing the array by content, not by
 * reference.
 */
package io.github.dalranor.sunnytv.core.network

data class HttpBytes(val bytes: ByteArray, val url: String) {
    override fun hashCode() = 31 * bytes.contentHashCode() + url.hashCode()

    override fun equals(other: Any?) = other is HttpBytes && bytes.contentEquals(other.bytes) && url == other.url
}

/*
 * Parses the head of an HTTP/1.1 request from a stream, one byte at a time, into a method, a
 * target and a map of lowercased header names to trimmed values. It stops at the blank line, so
 * any body stays unread, and malformed input throws IllegalArgumentException through require.
 */
package io.github.dalranor.sunnytv.core.network

import java.io.InputStream

data class FontUploadRequest(val method: String, val target: String, val headers: Map<String, String>) {
    companion object {
        private const val maxline = 8192
        private const val maxheaders = 32
        fun read(input: InputStream): FontUploadRequest {
            // Counts bytes over the whole head, so maxline caps all lines together, not each one.
            var used = 0
            fun readline(): String {
                val buffer = StringBuilder()
                while (true) {
                    val byte = input.read(); used++
                    require(byte >= 0 && used <= maxline) { "Invalid HTTP headers" }
                    // Only CRLF endings are accepted, and the CR is dropped from the result.
                    if (byte == '\n'.code) { require(buffer.endsWith("\r")); return buffer.dropLast(1).toString() }
                    require(byte in 0x20..0x7e || byte == '\r'.code || byte == '\t'.code); buffer.append(byte.toChar())
                }
            }
            // The line must split into exactly three parts, so a doubled space fails.
            val start = readline().split(' '); require(start.size == 3 && start[2] == "HTTP/1.1" && start[1].length <= 1024)
            val headers = linkedMapOf<String, String>()
            while (true) {
                val line = readline(); if (line.isEmpty()) return FontUploadRequest(start[0], start[1], headers)
                // folded header lines are rejected
                require(!line.startsWith(' ') && !line.startsWith('\t')); val index = line.indexOf(':'); require(index > 0)
                // Lowercasing makes the duplicate check case-insensitive.
                val name = line.substring(0, index).lowercase(); require(name.matches(Regex("[a-z0-9-]+"))); require(name !in headers)
                headers[name] = line.substring(index + 1).trim(); require(headers.size <= maxheaders)
            }
        }
    }
}

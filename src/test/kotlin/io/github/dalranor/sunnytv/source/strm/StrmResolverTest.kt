/*
 * Checks StrmResolver and StrmParser against a JDK HttpServer that serves a fixed map of .strm
 * files from a free local port, plus one path that redirects. Resolution follows the redirect and
 * a chain of nested .strm files to the final media URL. Empty, self-referencing and local-file
 * targets are refused, and StrmParser's name check, line parsing and depth limit are tested
 * directly.
 */
package io.github.dalranor.sunnytv.source.strm

import com.sun.net.httpserver.HttpServer
import io.github.dalranor.sunnytv.core.network.SourceException
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class StrmResolverTest {
    private val resolver = StrmResolver(OkHttpClient())

    /**
     * Resolves the named file and requires some exception; it returns that exception so callers
     * can check its type and message.
     */
    private fun refused(name: String) =
        assertThrows(name, Exception::class.java) { runBlocking { resolver.resolve(base + name) } }

    @Test
    fun resolvesAStrmFileThroughRedirectsAndNestedStrmToItsTarget() = runBlocking {
        // moved.strm redirects to outer.strm, which points to inner.STRM?part=1, which holds the
        // media URL.
        assertEquals(base + "media/film.mkv", resolver.resolve(base + "moved.strm"))
        assertEquals(base + "media/film.mkv", resolver.prepareTarget(base + "outer.strm"))
    }

    @Test
    fun strmRulesAndBrokenFiles() {
        // The extension match ignores case, percent-encoding and the query; ".strm.mkv" and the
        // file scheme do not match.
        assertTrue(StrmParser.looksLikeStrm("https://127.0.0.1/a%20b.STRM?token=1"))
        assertFalse(StrmParser.looksLikeStrm("https://127.0.0.1/a.strm.mkv"))
        assertFalse(StrmParser.looksLikeStrm("file:///sdcard/a.strm"))
        // Parsing skips the BOM and blank lines and takes the first non-blank line, trimmed.
        assertEquals("http://127.0.0.1/x.mkv", StrmParser.parse("\uFEFF\r\n  \n http://127.0.0.1/x.mkv \nsecond".toByteArray()))
        assertEquals("STRM 文件中没有播放地址", (refused("empty.strm") as SourceException).message)
        // loop.strm points at itself, which must end in a SourceException rather than endless
        // resolving.
        assertTrue(refused("loop.strm") is SourceException)
        assertTrue(refused("local.strm") is IllegalArgumentException)
        // A chain that already holds MAX_DEPTH entries is refused when one more is added.
        assertThrows(SourceException::class.java) { StrmParser.checkRecursion("a", (1..StrmParser.MAX_DEPTH).map(Int::toString).toSet()) }
    }

    companion object {
        /**
         * Port 0 lets the OS pick a free port, and base is built from the port it picked.
         */
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        private val base = "http://127.0.0.1:${server.address.port}/"
        private val files = mapOf(
            "/outer.strm" to "${base}inner.STRM?part=1\n",
            "/inner.STRM" to "\uFEFF\n  ${base}media/film.mkv  \n",
            "/empty.strm" to " \n",
            "/loop.strm" to "${base}loop.strm",
            "/local.strm" to "file:///sdcard/film.mkv",
        )

        init {
            server.createContext("/") { exchange ->
                val path = exchange.requestURI.path
                // A relative Location, so the client resolves the redirect against the server's
                // own address.
                if (path == "/moved.strm") exchange.responseHeaders.add("Location", "/outer.strm")
                val body = files[path]?.toByteArray() ?: ByteArray(0)
                // 302 for moved.strm, 200 for mapped paths, 404 otherwise; an empty body is sent
                // with length -1, which HttpServer treats as no body.
                exchange.sendResponseHeaders(if (path == "/moved.strm") 302 else if (path in files) 200 else 404, body.size.toLong().takeIf { it > 0 } ?: -1)
                exchange.responseBody.use { it.write(body) }
            }
            server.start()
        }

        @JvmStatic
        @AfterClass
        fun stop() = server.stop(0)
    }
}

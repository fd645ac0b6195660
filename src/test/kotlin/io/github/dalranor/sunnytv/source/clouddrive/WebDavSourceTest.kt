/*
 * Checks WebDavSource against a DavServer that serves a temporary folder holding a movie file,
 * nested show folders and a text file. A source is built by connecting DavFolderBrowser, browsing,
 * and turning the selection into WebDavSource. Playback is checked by fetching the returned URL
 * through the request's scoped client. One server serves the whole class and is closed after all
 * tests.
 */
package io.github.dalranor.sunnytv.source.clouddrive

import io.github.dalranor.sunnytv.core.network.SafeHttp
import io.github.dalranor.sunnytv.core.network.SourceException
import io.github.dalranor.sunnytv.core.network.bytes
import io.github.dalranor.sunnytv.testing.DavServer
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** CloudDrive2's WebDAV side, played here by Debian's rclone serving a temporary folder. */
class WebDavSourceTest {
    private val http = SafeHttp()

    /**
     * Builds the source the way the folder picker does: connect, list the folder, then turn the
     * chosen selection into a source; the default password is the one the server accepts.
     */
    private fun source(address: String, password: String = "secret") = runBlocking {
        val browser = DavFolderBrowser.connection("", address, "tv", password, http)
        WebDavSource(browser.selection(browser.browse()), http)
    }

    @Test
    fun listsAFolderAndPlaysAFileInIt() = runBlocking {
        val source = source(base)
        // Sorted by title so the check does not depend on the server's listing order; "影片" sorts
        // last by code point.
        val root = source.list().sortedBy { it.title }
        assertEquals(listOf("Shows", "readme.txt", "影片"), root.map { it.title })
        assertEquals(listOf(true, false, true), root.map { it.isFolder })
        // root[2] is the "影片" folder after the sort.
        val film = source.list(root[2].path).single()
        assertEquals("Night Walk.mkv", film.title)
        val request = source.playback(film)
        assertEquals("video/x-matroska", request.mimeType)
        // The playback request carries a scope, and a client scoped to it must fetch exactly the
        // movie's bytes.
        val played = http.scopedClient(request.scope!!, playback = true).bytes(Request.Builder().url(request.url).build())
        assertArrayEquals(movie, played)
    }

    @Test
    fun aWrongPasswordOrAFolderOutsideTheSourceIsRefused() {
        // A wrong password fails while connecting, with HTTP 401 on the exception.
        val error = assertThrows(SourceException::class.java) { source(base, "nope") }
        assertEquals(401, error.httpStatus)
        // A source rooted at Shows/ lists only what is inside it, and asking it to list the server
        // root above it is refused.
        val shows = source(base + "Shows/")
        assertEquals(listOf("Season 1"), runBlocking { shows.list() }.map { it.title })
        assertThrows(IllegalArgumentException::class.java) { runBlocking { shows.list(base) } }
    }

    companion object {
        /**
         * 3000 bytes in a repeating (i*7) pattern, so a truncated or shifted stream fails the
         * comparison.
         */
        private val movie = ByteArray(3000) { (it * 7).toByte() }
        private val server = DavServer { folder ->
            File(folder, "影片").mkdir()
            File(folder, "影片/Night Walk.mkv").writeBytes(movie)
            File(folder, "Shows/Season 1").mkdirs()
            File(folder, "readme.txt").writeText("not a folder")
        }
        private val base = server.baseUrl

        @JvmStatic
        @AfterClass
        fun stop() = server.close()
    }
}

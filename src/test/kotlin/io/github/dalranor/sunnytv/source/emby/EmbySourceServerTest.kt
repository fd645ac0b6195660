/*
 * Runs EmbySource against a local Python media server that is started per test and closed in stop.
 * The first test logs in, marks an episode played, and reads libraries, latest items and next-up
 * back from home(); a wrong password must give the user-facing 401 message. The second test
 * resolves direct play for a movie and streams it through the request's scoped client. It then
 * reports playback through PlaybackReporter and polls the server until position and played state
 * change.
 */
package io.github.dalranor.sunnytv.source.emby

import io.github.dalranor.sunnytv.core.model.EmbyProfile
import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.core.network.SafeHttp
import io.github.dalranor.sunnytv.core.network.SourceException
import io.github.dalranor.sunnytv.core.network.bytes
import io.github.dalranor.sunnytv.core.network.safeError
import io.github.dalranor.sunnytv.core.playback.PlaybackReporter
import io.github.dalranor.sunnytv.testing.StandInServer
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** EmbySource against the stand-in media server (stubs/emby/server.py). */
@RunWith(RobolectricTestRunner::class)
class EmbySourceServerTest {
    private val server = StandInServer("python3", "stubs/emby/server.py", "--port", "0")
    private val http = SafeHttp()

    @After
    fun stop() = server.close()

    /**
     * The default password is the one the server accepts; profile stays null unless a test passes
     * one.
     */
    private fun login(password: String = "lantern", profile: EmbyProfile? = null): SourceConfig = runBlocking {
        EmbySource.login(server.baseUrl, "", "ann", password, http, "device-1", profile)
    }

    /**
     * Polls every 50 ms and fails the test through withTimeout if the check stays false for 5 s;
     * this is used where the server state is read back after a report.
     */
    private suspend fun until(check: suspend () -> Boolean) = withTimeout(5_000) {
        while (!check()) delay(50)
    }

    @Test
    fun logsInAndListsLibrariesAndHomeRows() = runBlocking {
        val config = login()
        // Login appends emby/ to the server address in the stored base URL.
        assertEquals("${server.baseUrl}emby/", config.baseUrl)
        assertEquals("Emby", config.name)
        val source = EmbySource(config, http, "device-1")
        // Marking ep-1-1 played makes next-up move on to ep-1-2.
        source.setPlayed(source.item("ep-1-1"), true)
        val feed = source.home()
        assertEquals(listOf("电影", "剧集"), feed.libraries.map { it.title })
        assertEquals(listOf("Festival", "Flame", "Harbor Lights"), feed.latest.take(3).map { it.title })
        assertEquals(listOf("ep-1-2"), feed.nextUp.map { it.id })
        assertEquals(emptyList<String>(), feed.warnings)

        val refused = assertThrows(SourceException::class.java) { login("wrong") }
        // safeError turns the refusal into the message shown to users, including the HTTP status.
        assertEquals("服务器拒绝了登录信息，请检查账号和密码（HTTP 401）", safeError(refused))
    }

    @Test
    fun reportsPlaybackAndReadsBackPositionAndPlayedState() = runBlocking {
        val source = EmbySource(login(), http, "device-1")
        val movie = source.item("movie-harbor")
        val request = source.playback(movie)
        assertEquals("DirectPlay", request.playMethod)
        assertEquals(4_000L, request.durationMs)
        assertEquals(listOf("chs"), request.subtitles.map { it.language })
        val stream = http.scopedClient(request.scope!!, playback = true).bytes(Request.Builder().url(request.url).build())
        // The streamed byte count must equal the size of the media file the server serves.
        assertEquals(File("stubs/emby/media/movies/harbor-lights.mp4").length(), stream.size.toLong())

        val failures = AtomicInteger()
        // The reporter gets the request, a supplier of the source and a callback counted as
        // failures; the test expects none by the end.
        val reporter = PlaybackReporter(request, { source }, { failures.incrementAndGet() })
        reporter.start(0, false)
        reporter.progress(1_500, false)
        // A progress report at 1,500 ms puts the movie in the resume list while it stays unplayed.
        until { source.item(movie.id).positionMs == 1_500L }
        assertEquals(listOf(movie.id), source.resume().map { it.id })
        assertFalse(source.item(movie.id).played)

        // Closing at 3,900 ms of the 4,000 ms duration marks the movie played, resets its position
        // to 0 and empties the resume list.
        reporter.close(3_900, started = true)
        until { source.item(movie.id).played }
        assertEquals(0L, source.item(movie.id).positionMs)
        assertTrue(source.resume().isEmpty())
        assertEquals(0, failures.get())
    }
}

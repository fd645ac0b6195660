/*
 * Checks FnosSource against a local Python server that verifies each request's signature and login
 * token. One server serves the whole class, and loggedIn builds a source from the config that
 * login returns. The tests cover listing libraries and a series' episodes, refused logins,
 * normalising the connection address, a redirected address, and playback, progress, played and
 * favourite calls reaching the server.
 */
package io.github.dalranor.sunnytv.source.fnos

import io.github.dalranor.sunnytv.core.network.SafeHttp
import io.github.dalranor.sunnytv.core.network.SourceException
import io.github.dalranor.sunnytv.testing.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The fnOS stand-in (stubs/fnos) checks every request's FnosSigning signature and the login token. */
class FnosSourceTest {
    private val http = SafeHttp()
    /**
     * The connection base is the server's v/ path with a trailing slash.
     */
    private val base = server.baseUrl + "v/"

    /**
     * Login and the source use the same device id, "tv-1".
     */
    private suspend fun loggedIn() = FnosSource(FnosSource.login(base, "NAS", "demo", "demo-pass", http, "tv-1"), http, "tv-1")

    @Test
    fun logsInAndListsLibrariesAndASeriesEpisodes() = runBlocking {
        val source = loggedIn()
        val views = source.views()
        assertEquals(listOf("电影", "剧集"), views.map { it.title })
        assertEquals("movies", views[0].collectionType)
        val series = source.library(views[1].id, sort = "SortName").items.single()
        assertEquals("River Town", series.title)
        val episodes = source.episodesOf(series)
        // Episodes come back across seasons in season-then-episode order, each tied to the series
        // and to a non-blank season id.
        assertEquals(listOf("1/1 Arrival", "1/2 The Bridge", "2/1 Floods"), episodes.map { "${it.season}/${it.episode} ${it.title}" })
        assertTrue(episodes.all { it.seriesId == series.id && it.seasonId.isNotBlank() })
    }

    @Test
    fun wrongPasswordAndForeignAddressesAreRefused() {
        val error = assertThrows(SourceException::class.java) {
            runBlocking { FnosSource.login(base, "NAS", "demo", "wrong", http, "tv-1") }
        }
        // Passing the message as the first argument shows it in the assertion failure.
        assertTrue(error.message!!, error.message!!.endsWith("请检查影视账号、权限或会话是否过期"))
        // An API or playback address is not a server address.
        assertThrows(IllegalArgumentException::class.java) { FnosSource.connectionBase(base + "api/v1/item/1") }
        assertEquals(base, FnosSource.connectionBase(base.removeSuffix("/")))
    }

    @Test
    fun anAddressThatRedirectsGivesTheRedirectMessage() {
        val error = assertThrows(SourceException::class.java) {
            // The gateway/v/ path answers with a redirect, and login fails with the redirect
            // message instead of following it.
            runBlocking { FnosSource.login(server.baseUrl + "gateway/v/", "NAS", "demo", "demo-pass", http, "tv-1") }
        }
        assertTrue(error.message!!, error.message!!.startsWith("飞牛影视接口发生跳转"))
    }

    @Test
    fun playbackMarksAndFavouritesReachTheServer() = runBlocking {
        val source = loggedIn()
        val movies = source.library("lib-movies", sort = "SortName").items
        val harbor = movies.first { it.title == "Harbor Lights" }
        // Harbor Lights is already in the resume list before this test reports anything.
        assertEquals(listOf(harbor.key), source.resume().map { it.key })
        val request = source.playback(harbor)
        // The playback URL is the base plus the range path for the media id.
        assertEquals(base + "api/v1/media/range/m-harbor-media", request.url)
        assertEquals("video/mp4", request.mimeType)
        // The start position of 2,000 ms comes from the progress the server already holds.
        assertEquals(2_000L, request.startPositionMs)
        source.report(request, "Playing/Stopped", 3_000, false)
        // Marking the movie played after the stop report removes it from the resume list.
        source.setPlayed(harbor, true)
        assertTrue(source.resume().isEmpty())
        source.setFavorite(movies.first { it.title == "Quiet Garden" }, true)
        // A movie marked as a favourite shows up when the library is filtered to favourites.
        assertEquals(listOf("Quiet Garden"), source.library("lib-movies", favorites = true).items.map { it.title })
    }

    companion object {
        private val server = StandInServer("python3", "stubs/fnos/server.py", "--port", "0")

        @JvmStatic
        @AfterClass
        fun stop() = server.close()
    }
}

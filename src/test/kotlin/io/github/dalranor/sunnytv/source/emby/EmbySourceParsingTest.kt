/*
 * Checks the rules EmbySource uses when parsing item pages and preload pages, and how it picks
 * home artwork and sorts libraries locally. Parsing checks use an offline source pointed at an
 * unused local port, because those calls need no server. Server checks go through withServer,
 * which starts a local Python media server, logs in with an optional profile and closes the server
 * when the block returns. Failures are compared by the SourceException message.
 */
package io.github.dalranor.sunnytv.source.emby

import io.github.dalranor.sunnytv.core.model.EmbyProfile
import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.core.model.SourceKind
import io.github.dalranor.sunnytv.core.network.SafeHttp
import io.github.dalranor.sunnytv.core.network.SourceException
import io.github.dalranor.sunnytv.testing.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The parsing and artwork rules EmbySource's pages and rows rest on. */
@RunWith(RobolectricTestRunner::class)
class EmbySourceParsingTest {
    private val http = SafeHttp()
    /**
     * Used only for calls that parse bodies given to them, so the unreachable address is never
     * contacted.
     */
    private val offline = EmbySource(SourceConfig("s1", SourceKind.EMBY, "Emby", "http://127.0.0.1:9/emby/", userId = "u"), http, "d")

    /**
     * Runs the suspend block, requires a SourceException and returns its message for comparison.
     */
    private fun failure(block: suspend () -> Unit): String? =
        assertThrows(SourceException::class.java) { runBlocking { block() } }.message

    /**
     * Starts a new server for each call, so state changes in one test cannot leak into another.
     */
    private fun <T> withServer(profile: EmbyProfile? = null, block: suspend (EmbySource) -> T): T =
        StandInServer("python3", "stubs/emby/server.py", "--port", "0").use { server ->
            runBlocking {
                val config = EmbySource.login(server.baseUrl, "", "ann", "lantern", http, "d", profile)
                block(EmbySource(config, http, "d"))
            }
        }

    @Test
    fun itemPagesKeepOrderAndTotalsAndRefuseBrokenPreloadPages() = runBlocking {
        val page = offline.parsePage(
            """{"Items":[{"Id":"b","Name":"B","Type":"Episode","ParentIndexNumber":2,"IndexNumber":3,"SeriesId":"s",
               "UserData":{"PlaybackPositionTicks":15000000,"Played":false}},{"Id":"a","Name":"A","Type":"Season","IndexNumber":4}]}""",
        )
        // Keys join the source id and item id with a colon, and the order follows the JSON rather
        // than the ids.
        assertEquals(listOf("s1:b", "s1:a"), page.items.map { it.key })
        assertEquals(2, page.total)
        // An episode takes its season from ParentIndexNumber; the season item with IndexNumber 4
        // reports 4 as both season and episode.
        assertEquals(listOf(2 to 3, 4 to 4), page.items.map { it.season to it.episode })
        // 15,000,000 ticks at 10,000 ticks per millisecond gives 1,500 ms.
        assertEquals(1_500L, page.items[0].positionMs)
        // Without TotalRecordCount the total is the item count (2 above); with it, the given 9 is
        // kept even for an empty page.
        assertEquals(9, offline.parsePage("""{"Items":[],"TotalRecordCount":9}""").total)
        assertEquals("服务器返回的条目缺少标识", failure { offline.parsePage("""{"Items":[{"Name":"x"}]}""") })
        // A preload body with no Items is refused, as are items without a total and two items
        // returned against the second argument 1.
        assertEquals("媒体库未返回预载列表", failure { offline.mediaFormatPageBody("{}", 10) })
        assertEquals("媒体库预载分页无效", failure { offline.mediaFormatPageBody("""{"Items":[]}""", 10) })
        assertEquals("媒体库预载分页无效", failure {
            offline.mediaFormatPageBody("""{"Items":[{"Id":"a"},{"Id":"b"}],"TotalRecordCount":2}""", 1)
        })
    }

    @Test
    fun seriesWithPortraitSeasonsBorrowsTheNewestSeasonsEpisodeStills() = withServer { source ->
        val series = source.item("series-lanterns")
        // The series borrows its home backdrop from episode ep-2-1; candidates list that season's
        // episodes first, then the seasons newest first.
        val home = source.homeArtwork(listOf(series)).single()
        assertEquals("ep-2-1", home.homeBackdrop?.itemId)
        assertEquals(listOf("ep-2-1", "ep-2-2", "season-2", "season-1"), home.homeArtworkCandidates.map { it.itemId })
        // A lookup the server refuses leaves the entry without borrowed artwork instead of failing.
        val refused = EmbySource(source.config.copy(secret = "stale"), http, "d")
        assertNull(refused.homeArtwork(listOf(series)).single().homeBackdrop)
        // The first argument is a System.nanoTime value five seconds ahead; a refused lookup gives
        // an empty list instead of an exception.
        assertEquals(emptyList<Any>(), refused.episodeCandidates(System.nanoTime() + 5_000_000_000, "season-2", "series-lanterns", "season-2"))
    }

    @Test
    fun ugreenSortsTheWholeLibraryLocallyAndRefusesSortsWithoutData() = withServer(EmbyProfile.UGREEN) { source ->
        val page = source.library("lib-movies", sort = "ProductionYear", ascending = true)
        assertEquals(listOf("Lost Signal", "Amber Field", "Copper Bell", "Dune Road", "Echo Valley", "Fern Hollow", "Granite Steps", "Iron Bridge",
            "Quiet River", "Jade Garden", "Harbor Lights"), page.items.map { it.title })
        assertEquals(11, page.total)
        // The same library sorted ascending by community rating, again over all entries.
        val byRating = source.library("lib-movies", sort = "CommunityRating", ascending = true)
        assertEquals(listOf("Harbor Lights", "Amber Field", "Copper Bell", "Dune Road", "Echo Valley", "Fern Hollow", "Granite Steps",
            "Iron Bridge", "Jade Garden", "Lost Signal", "Quiet River"), byRating.items.map { it.title })
        // A library whose entries carry no rating data cannot be sorted by rating, so the call
        // fails with this message.
        assertEquals("绿联云未提供此目录的评分数据，无法进行本地排序", failure { source.library("lib-shows", sort = "CommunityRating") })
    }
}

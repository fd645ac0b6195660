package io.github.dalranor.sunnytv.feature

import io.github.dalranor.sunnytv.testing.await
import androidx.test.core.app.ApplicationProvider
import io.github.dalranor.sunnytv.SunnyApp
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.SourceKind
import io.github.dalranor.sunnytv.testing.DavServer
import io.github.dalranor.sunnytv.source.iptv.TvPlaylistRefresh
import io.github.dalranor.sunnytv.testing.StandInServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

/** AppModel driven as MainActivity drives it, against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class AppModelTest {
    private val emby = StandInServer("python3", "stubs/emby/server.py", "--port", "0")
    private val app = ApplicationProvider.getApplicationContext<SunnyApp>()

    @After
    fun stop() = emby.close()

    /**
     * Until restoreSources is true, sources and settings are not yet loaded from the store, so no
     * test acts on the model earlier.
     */
    private fun started() = AppModel(app).also { model -> await { model.restoreSources } }

    private fun AppModel.addEmby(password: String = "lantern") {
        addSource(SourceKind.EMBY, "家", emby.baseUrl, "ann", password, {})
        await { !busy }
    }

    /**
     * Waits for the active source's home feed, then takes its library titled 电影; first throws if
     * the feed has no such library.
     */
    private fun AppModel.movies(): MediaEntry {
        await { feeds[activeSourceId] != null }
        return feeds.getValue(activeSourceId).libraries.first { it.title == "电影" }
    }

    @Test
    fun addsAMediaServerAsPrimaryAndLoadsItsHome() {
        val model = started()
        model.addEmby()
        val source = model.sources.single()
        // The first source added becomes the primary one in settings.
        assertEquals(source.id, model.settings.primarySourceId)
        assertEquals(listOf(source), app.store.sources())
        await { model.feeds[source.id] != null }
        assertEquals(listOf("电影", "剧集"), model.feeds.getValue(source.id).libraries.map { it.title })

        // A rejected login adds nothing and leaves the server's status code in message.
        model.addEmby("wrong")
        assertEquals(listOf(source), model.sources)
        assertEquals("服务器拒绝了登录信息，请检查账号和密码（HTTP 401）", model.message)

        // An address without an http or https scheme is refused with its own message.
        model.addSource(SourceKind.EMBY, "家", "ftp://bad", "ann", "lantern", {})
        await { !model.busy }
        assertEquals("请填写以 http 或 https 开头的有效地址", model.message)
    }

    @Test
    fun remembersTvChannelsAndAddsACloudFolder() {
        val model = started()
        StandInServer("python3", "stubs/iptv/server.py", "--port", "0").use { iptv ->
            model.addSource(SourceKind.IPTV, "TV", iptv.baseUrl + "channels.m3u", "", "", {})
            await { !model.busy }
        }
        assertEquals(3, model.tvChannels.getValue(model.sources.single().id).size)

        DavServer { File(it, "影片").mkdir() }.use { dav ->
            val browser = runBlocking { model.openDavBrowser("云盘", dav.baseUrl, DavServer.USER, DavServer.PASSWORD) }
            val folder = runBlocking { browser.browse(dav.baseUrl + "影片/") }
            model.addDavSelection(browser.selection(folder), {})
            await { !model.busy }
        }
        assertEquals(listOf(SourceKind.IPTV, SourceKind.CLOUDDRIVE), model.sources.map { it.kind })
        // The stored address carries the folder name percent-encoded, not as raw characters.
        assertTrue(model.sources.last().baseUrl.endsWith("/%E5%BD%B1%E7%89%87/"))
    }

    @Test
    fun aCachedTvListIsRefreshedWhenDueAndNotBefore() {
        val model = started()
        StandInServer("python3", "stubs/iptv/server.py", "--port", "0").use { iptv ->
            model.addSource(SourceKind.IPTV, "TV", iptv.baseUrl + "channels.m3u", "", "", {})
            await { !model.busy }
            val id = model.sources.single().id
            // Emptying the cached list makes a reload visible later as the size returning to 3.
            model.tvChannels[id] = emptyList()
            // One minute short of TvPlaylistRefresh.INTERVAL_MS after the add, the cached list is
            // not yet due, so loadTvChannels starts no "tv:" load.
            ShadowSystemClock.advanceBy(Duration.ofMillis(TvPlaylistRefresh.INTERVAL_MS - 60_000))
            model.loadTvChannels(id)
            assertNull(model.loading["tv:$id"])
            // This minute brings the elapsed time to exactly INTERVAL_MS, which is enough for the
            // next call to fetch the playlist again.
            ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
            model.loadTvChannels(id)
            await { model.tvChannels[id]?.size == 3 }
        }
    }

    @Test
    fun opensALibraryInSortOrderAndAnItemsDetail() {
        val model = started()
        model.addEmby()
        val movies = model.movies()
        model.navigate(Route.Library(movies))
        model.loadLibrary(movies, "SortName", reset = true, ascending = true)
        // libraryKey is built from the same library, sort field and direction as the load, so it
        // names that load's page.
        val key = model.libraryKey(movies, "SortName", true)
        await { model.pages[key] != null }
        val titles = model.pages.getValue(key).items.map { it.title }
        assertEquals(titles.sorted(), titles)

        val first = model.pages.getValue(key).items.first()
        model.navigate(Route.Detail(first))
        model.loadDetail(first)
        await { model.details[first.key] != null }
        assertTrue(model.details.getValue(first.key).versions.isNotEmpty())
        // back returns true while there is a route to return to, here the library the detail was
        // opened from.
        assertTrue(model.back())
        assertEquals(Route.Library(movies), model.route)
    }

    @Test
    fun marksPlayedAndFavouriteAndDeletesOnlyAfterConfirming() {
        val model = started()
        model.addEmby()
        val movies = model.movies()
        model.loadLibrary(movies, "SortName", reset = true, ascending = true)
        // A second page holding the same movie: the maps are rewritten past a changed entry.
        model.loadLibrary(movies, reset = true)
        val key = model.libraryKey(movies, "SortName", true)
        // The call without a sort stores its page under DateCreated descending, so both keys must
        // be filled before the changes below.
        await { model.pages[key] != null && model.pages[model.libraryKey(movies, "DateCreated", false)] != null }
        // Returns null once the movie is gone from the SortName page.
        fun shown(id: String) = model.pages.getValue(key).items.firstOrNull { it.id == id }
        val movie = model.pages.getValue(key).items.first()

        model.played(movie)
        await { shown(movie.id)?.played == true }
        model.favorite(movie)
        await { shown(movie.id)?.favorite == true }
        // An empty message means neither change reported an error.
        assertEquals("", model.message)

        model.requestDelete(movie)
        // Cancelling clears pendingDelete and removes nothing.
        model.cancelDelete()
        assertNull(model.pendingDelete)
        assertTrue(shown(movie.id) != null)

        model.requestDelete(movie)
        // The delete is done only for the pending request that requestDelete set.
        model.confirmDelete(model.pendingDelete!!)
        await { model.deletingItemKey == null && model.pendingDelete == null }
        assertNull(shown(movie.id))
    }

    @Test
    fun editsAndRemovesSourcesAndResetsTheStore() {
        val model = started()
        model.addEmby()
        val before = model.sources.single()
        model.updateSource(before.id, "客厅", emby.baseUrl, "ann", "lantern", {})
        await { !model.busy }
        val edited = model.sources.single()
        assertEquals("客厅", edited.name)
        // Saving the edit logs in again, which gives the source a new secret.
        assertNotEquals(before.secret, edited.secret)

        // Removing the only source also empties the stored list.
        model.removeSource(before.id)
        await { !model.removingSources }
        assertEquals(emptyList<Any>(), app.store.sources())

        model.addEmby()
        model.resetSources()
        await { model.sources.isEmpty() }
        assertEquals(emptyList<Any>(), app.store.sources())
    }

    @Test
    fun aRestartBringsBackSourcesSettingsAndTheStartupCache() {
        val model = started()
        model.addEmby()
        model.movies()
        model.saveSettings(model.settings.copy(darkTheme = false))
        // Moving to the background writes the startup cache; the await below waits for that write
        // to land.
        model.onAppBackground()
        val source = model.sources.single()
        await { app.startup.read(source) != null }
        // With the server closed, the restarted model can only show the feed from the startup
        // cache.
        emby.close()

        val restarted = started()
        assertEquals(listOf(source), restarted.sources)
        assertFalse(restarted.settings.darkTheme)
        await { restarted.feeds[source.id] != null }
        assertEquals(listOf("电影", "剧集"), restarted.feeds.getValue(source.id).libraries.map { it.title })
    }
}

/*
 * Exercises the browse pages (home, libraries, movie and series detail, and search) by composing
 * SunnyRoot against a python emby server process and driving it through test tags, key events and
 * the model. start() restores the model, adds the server as its only source and waits for the
 * feed. It then runs an optional preparation with the model as receiver, and only after that
 * composes the root, so each test begins with data in place. Play requests from the root are
 * collected in played instead of starting a player. The waits pump the main looper because the
 * model's loads post their results there.
 */
package io.github.dalranor.sunnytv.feature.ui

import io.github.dalranor.sunnytv.testing.await
import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import io.github.dalranor.sunnytv.SunnyApp
import io.github.dalranor.sunnytv.SunnyRoot
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.PlaybackRequest
import io.github.dalranor.sunnytv.core.model.SourceKind
import io.github.dalranor.sunnytv.feature.AppModel
import io.github.dalranor.sunnytv.feature.Route
import io.github.dalranor.sunnytv.testing.StandInServer
import io.github.dalranor.sunnytv.testing.focusedTag
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The browse pages as the app's root shows them, against the stand-in media server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class BrowseScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Port 0 asks for any free port, and the tests reach the server through baseUrl. stop() closes
     * the process after each test.
     */
    private val emby = StandInServer("python3", "stubs/emby/server.py", "--port", "0")
    private val app = ApplicationProvider.getApplicationContext<SunnyApp>()
    /**
     * The play callback appends here, so a test can check what was requested without a player.
     */
    private val played = mutableListOf<PlaybackRequest>()
    private lateinit var activity: ComponentActivity
    private lateinit var model: AppModel

    @After
    fun stop() = emby.close()

    /** Starts the model with the stand-in added, then the root, as MainActivity composes it. */
    private fun start(prepare: AppModel.() -> Unit = {}) {
        model = AppModel(app)
        // The restore finishes before the server is added. Later code relies on sources.single()
        // being that source.
        await { model.restoreSources }
        // Adds the server under the name 家, which search shows beside its results.
        model.addSource(SourceKind.EMBY, "家", emby.baseUrl, "ann", "lantern", {})
        // Ends once the model is idle and the active source has a feed, which key() and every test
        // read.
        await { !model.busy && model.feeds[model.activeSourceId] != null }
        // Runs after the data is in but before the root is composed, so the first composition
        // already holds what the test prepared.
        model.prepare()
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            CompositionLocalProvider(LocalAppModel provides model) {
                // Each play from the root goes through model.play, whose result is added to
                // played.
                SunnyTheme(model.settings) { SunnyRoot { entry, fromStart -> model.play(entry, fromStart) { played += it } } }
            }
        }
    }

    /**
     * Uses the unmerged tree so tags on children merged into a clickable parent are still found.
     * It is true when any node matches.
     */
    private fun shows(tag: String) = compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun showsText(text: String) = compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    /** Waits for [condition], running what the model's loads have posted to the main thread meanwhile. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000) {
        // Runs posted tasks without moving the clock. waitUntil repeats this block until it is
        // true or 15 seconds pass.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }
    /** Acts on a tile once its page has settled: a page still coming in takes no clicks or focus. */
    private fun act(tag: String, action: SemanticsPropertyKey<AccessibilityAction<() -> Boolean>>) {
        // A tile counts as ready only once a node with its tag is enabled. Until then the action
        // waits.
        waitFor { compose.onAllNodes(hasTestTag(tag) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag(tag).performSemanticsAction(action)
        compose.waitForIdle()
    }

    private fun click(tag: String) = act(tag, SemanticsActions.OnClick)


    private fun press(code: Int) {
        // Sends both key down and key up through the activity, as a remote press does, so each
        // call moves focus once.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        compose.waitForIdle()
    }

    /**
     * Looks up a library by its title in the active feed, so tags built from the key match the
     * page's own. It throws if no library has that title.
     */
    private fun key(tag: String) = model.feeds.getValue(model.activeSourceId).libraries.first { it.title == tag }.key

    @Test
    fun homeShowsTheHeroAndItsRowsAndFocusMovesDownThroughThemToAnItemThatOpensItsDetail() {
        start {
            // A movie half watched (resume) and a first episode seen (next up: the second).
            val source = sources.single().id
            val harbor = MediaEntry("movie-harbor", source, "Harbor Lights", "Movie")
            // Reports Playing/Progress for the movie through its media source, so the server lists
            // it for resume.
            runBlocking { mediaSource(harbor).run { report(playback(harbor), "Playing/Progress", 1_000, false) } }
            played(MediaEntry("ep-1-1", source, "Paper", "Episode"))
            await { loading.isEmpty() }
            // Reloads the feed after the reports so it carries the resume and next-up entries.
            refresh()
            // The movies row is the first under next up once its page is in (as it comes into view).
            val movies = feeds.getValue(source).libraries.first { it.title == "电影" }
            loadLibrary(movies, "DateCreated", reset = true, ascending = false)
            // The key is built with libraryKey from the same sort and order as the load above. The
            // wait therefore ends only when that exact page is in.
            await { loading.isEmpty() && feeds.getValue(source).nextUp.isNotEmpty() && pages[libraryKey(movies, "DateCreated", false)] != null }
        }
        val source = model.sources.single().id
        // The banner, the AVC tag and the resume tile come from different loads, so one wait
        // covers all three before focus moves.
        waitFor { shows("home-carousel:banner") && shows("format:AVC") && shows("quick-resume:$source:movie-harbor") }
        assertTrue(compose.onAllNodes(hasContentDescription("Harbor Lights"), true).fetchSemanticsNodes().isNotEmpty())
        act("home-carousel:banner", SemanticsActions.RequestFocus)
        waitFor { compose.focusedTag() == "home-carousel:banner" }
        // One DPAD_DOWN per step, in order: the movies library tile, the resume tile, the second
        // episode as next up, then a tile of the movies latest row. That last tile is matched by
        // the tag prefix only.
        for (next in listOf("library:${key("电影")}", "home-resume:$source:movie-harbor", "media:$source:ep-1-2", "latest:${key("电影")}:")) {
            press(KeyEvent.KEYCODE_DPAD_DOWN)
            waitFor { compose.focusedTag()?.startsWith(next) == true }
        }
        // Centre on the latest-row tile opens its detail, and the route check confirms it is a
        // movie.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor { (model.route as? Route.Detail)?.item?.type == "Movie" }
    }

    @Test
    fun librariesOpenALibraryWhoseToolsSortItAndShowItsFolders() {
        start()
        click("nav:媒体库")
        click("library:${key("电影")}")
        // Any page key that starts with lib:<movies key>: means a page of that library has
        // arrived.
        waitFor { shows("library:pinned-tools") && model.pages.keys.any { it.startsWith("lib:${key("电影")}:") } }
        // The page opens on the sort action with the tools row brought up under the navigation, in
        // the top quarter of the page, and the cards below it on screen.
        fun bounds(tag: String) = compose.onNodeWithTag(tag, true).fetchSemanticsNode().boundsInRoot
        waitFor {
            // The tools row must start within the top quarter of the scroll area's height. The
            // movie card must end above the scroll area's bottom, so it is on screen.
            compose.focusedTag() == "library-sort" && bounds("library:pinned-tools").top < bounds("library:scroll").height / 4 &&
                bounds("media:${model.sources.single().id}:movie-harbor").bottom < bounds("library:scroll").bottom
        }
        compose.onNodeWithTag("library:scroll").performScrollToIndex(1)
        // The first ten cards, the ones laid out at the top of the grid.
        fun order() = compose.onAllNodes(SemanticsMatcher("card") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("media:") == true }, true)
            .fetchSemanticsNodes().sortedWith(compareBy({ it.boundsInRoot.top }, { it.boundsInRoot.left })).map { it.config[SemanticsProperties.TestTag].substringAfterLast(':') }.take(10)
        assertEquals(listOf("movie-harbor", "movie-river", "movie-amber", "movie-copper", "movie-dune", "movie-echo", "movie-fern",
            "movie-granite", "movie-iron", "movie-jade"), order())
        // Choosing SortName again flips the direction. The first call waits for ascending and the
        // second for descending.
        fun sortByName(ascending: Boolean): List<String> {
            click("library-sort")
            click("dialog:排序方式:SortName")
            waitFor { shows(if (ascending) "sort:ascending" else "sort:descending") && model.loading.isEmpty() }
            compose.onNodeWithTag("library:scroll").performScrollToIndex(1)
            return order()
        }
        // Eleven ids in name order, with only the first ten compared. Reversed, the list starts
        // from movie-river and movie-signal.
        val byName = listOf("movie-amber", "movie-copper", "movie-dune", "movie-echo", "movie-fern", "movie-granite", "movie-harbor",
            "movie-iron", "movie-jade", "movie-signal", "movie-river")
        assertEquals(byName.take(10), sortByName(ascending = true))
        assertEquals(byName.reversed().take(10), sortByName(ascending = false))

        model.back()
        click("library:${key("剧集")}")
        waitFor { compose.focusedTag() == "library-sort" && bounds("library:pinned-tools").top < bounds("library:scroll").height / 4 }
        // 按文件夹 leaves the tools row where the page brought it, its few folders whole under it.
        val tools = bounds("library:pinned-tools").top
        click("library-folder-mode")
        waitFor { model.pages["folders:${key("剧集")}"] != null }
        compose.waitForIdle()
        waitFor { shows("folder:${model.sources.single().id}:series-lanterns") }
        assertEquals(tools, bounds("library:pinned-tools").top, 1f)
        // The folder card must end inside the scroll area, so the few folders show whole.
        assertTrue(bounds("folder:${model.sources.single().id}:series-lanterns").bottom <= bounds("library:scroll").bottom)
    }

    @Test
    fun detailShowsTheMovieAndItsActionsPlayMarkChooseRefreshOpenTheCastAndDelete() {
        start()
        val source = model.sources.single().id
        val harbor = MediaEntry("movie-harbor", source, "Harbor Lights", "Movie")
        model.navigate(Route.Detail(harbor))
        // The similar items and the overview text arrive from separate loads, so both are awaited.
        waitFor { model.similar[harbor.key] != null && showsText("A keeper waits for the ships to come home.") }
        click("detail-play")
        // played must hold exactly one request, for this movie's key.
        waitFor { played.singleOrNull()?.itemKey == harbor.key }
        click("detail-favorite")
        waitFor { model.details.getValue(harbor.key).favorite }
        click("detail-played")
        // Marking the movie as played asks for confirmation first.
        click("dialog:played-confirm")
        waitFor { model.details.getValue(harbor.key).played }
        click("detail-audio-preference")
        click("dialog:默认音频:en")
        waitFor { model.settings.mediaAudioPreferences[harbor.key] == "en" }
        click("detail-refresh_metadata")
        waitFor { model.message == "已请求服务器刷新元数据" }
        model.message = ""

        // Scrolling to the versions key brings that item into composition before its tags are
        // checked.
        compose.onNodeWithTag("detail:list").performScrollToKey("versions")
        // The version tag is built from the first version in the loaded details.
        waitFor { shows("detail:resources") && shows("version:${harbor.key}:${model.details.getValue(harbor.key).versions.first().id}") }

        // Scrolls to index 4 so the person tile is composed before it is clicked.
        compose.onNodeWithTag("detail:list").performScrollToIndex(4)
        click("person:$source:person-lin")
        // The person's works must be exactly these two movies. They are compared as sets, so order
        // does not matter.
        waitFor { showsText("参演作品") && model.personWorks["$source:person-lin"]?.items?.map { it.id }?.toSet() == setOf("movie-harbor", "movie-river") }
        // Returns to the movie's detail for the delete.
        model.back()

        compose.onNodeWithTag("detail:list").performScrollToIndex(0)
        click("detail-delete")
        click("dialog:delete-confirm")
        // Deleting leaves the detail route and drops the stored details for the key.
        waitFor { model.route !is Route.Detail && model.details[harbor.key] == null }
    }

    @Test
    fun seriesDetailListsItsSeasonsAndTheChosenSeasonsEpisodes() {
        start()
        val source = model.sources.single().id
        val series = MediaEntry("series-lanterns", source, "Paper Lanterns", "Series")
        model.navigate(Route.Detail(series))
        // The series has two children; season-2 is one of them.
        waitFor { model.children[series.key]?.size == 2 }
        compose.onNodeWithTag("detail:list").performScrollToKey("seasons")
        waitFor { shows("children:${series.key}:$source:season-2") }
        compose.onNodeWithTag("detail:list").performScrollToKey("episodes")
        // The first season's episodes show before any season is chosen.
        waitFor { shows("media:$source:ep-1-1") && shows("media:$source:ep-1-2") }
        compose.onNodeWithTag("detail:list").performScrollToKey("seasons")
        click("children:${series.key}:$source:season-2")
        compose.onNodeWithTag("detail:list").performScrollToKey("episodes")
        // Choosing season 2 replaces the episode list. Its first episode appears and season 1's is
        // gone.
        waitFor { shows("media:$source:ep-2-1") && !shows("media:$source:ep-1-1") }
        click("episode-layout:numbers")
        waitFor { shows("episodes:numbers") }
    }

    @Test
    fun searchShowsPinyinMatchesThenTheServersResultsAndNothingForAnEmptyQuery() {
        start()
        val source = model.sources.single().id
        // Loads the series library first so that series-alley is known to the model before
        // anything is typed.
        model.loadLibrary(model.feeds.getValue(source).libraries.first { it.title == "剧集" })
        waitFor { model.knownEntries().any { it.id == "series-alley" } }
        click("nav:搜索")
        "DLX".forEach { click("key:$it") }
        waitFor { showsText("拼音匹配") && shows("pinyin:$source:series-alley") }

        click("key:clear")
        "HARBOR".forEach { click("key:$it") }
        click("action:搜索")
        // The search page must hold only movie-harbor after the search action.
        waitFor { model.pages["search:$source"]?.items?.map { it.id } == listOf("movie-harbor") }
        // Finds the vertically scrolling list that supports scrolling to an index, and moves it so
        // the results are composed.
        compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToIndex(1)
        waitFor { showsText("家") && shows("media:$source:movie-harbor") }

        click("key:clear")
        // Clearing the query removes the result tile and drops the search page entry.
        waitFor { !shows("media:$source:movie-harbor") && model.pages["search:$source"] == null }
        // No search error is recorded, including for the empty query.
        assertTrue(model.errors.keys.none { it.startsWith("search:") })
    }
}

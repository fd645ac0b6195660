/*
 * Drives the live TV page against an IPTV server that runs as a Python script. A save with no
 * address must be refused first. Then the m3u address is saved, and its channels, groups, logos,
 * pinyin search and playback are checked in one pass. Channel tags are built from the model's own
 * channel ids, so the test hard-codes no ids.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import io.github.dalranor.sunnytv.core.model.PlaybackRequest
import io.github.dalranor.sunnytv.testing.AppHost
import io.github.dalranor.sunnytv.testing.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The live TV page and its source dialog, from the program's start, against the IPTV stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class LiveTvScreenTest {
    private val host = AppHost()
    @get:Rule val rule = host.rule
    /**
     * The script is given port 0, and the test reads the server's address back from baseUrl.
     */
    private val iptv = StandInServer("python3", "stubs/iptv/server.py", "--port", "0")

    @After
    fun stop() = iptv.close()

    @Test
    fun addsAnIptvSourceShowsGroupsAndLogosFiltersByPinyinAndPlaysAChannel() {
        val model = host.model()
        val ui = host.compose
        ui.onNodeWithTag("nav:电视").performClick()
        ui.onNodeWithTag("tv:source").performClick()
        // Saving with the address empty must show 请填写服务器地址 and add nothing; 知道了 dismisses the
        // message before the real address is typed.
        ui.onNodeWithTag("tv:save").performScrollTo().performClick()
        host.until { !model.busy }
        ui.onNodeWithText("请填写服务器地址").assertExists()
        assertEquals(emptyList<Any>(), model.sources)
        ui.onNodeWithText("知道了").performClick()

        ui.onNodeWithTag("tv:url").performTextInput(iptv.baseUrl + "channels.m3u")
        ui.onNodeWithTag("tv:save").performScrollTo().performClick()
        host.until { model.sources.size == 1 }
        val id = model.sources.single().id
        // Maps each channel's title to its tag, tv:channel:<source id>:<channel id>, so the
        // lookups below go by name.
        val channel = model.tvChannels.getValue(id).associate { it.title to "tv:channel:$id:${it.id}" }
        val news = channel.getValue("Loopback News")
        host.untilShown(news)
        // The three group tags include an empty name, alongside 新闻 and the comma-joined 体育,赛事.
        listOf("", "新闻", "体育,赛事").forEach { ui.onNodeWithTag("tv:group:$it").assertExists() }
        // A loaded logo takes the place of the channel's name on its plate.
        host.until { ui.onAllNodes(hasText("Loopback News") and hasAnyAncestor(hasTestTag(news)), true).fetchSemanticsNodes().size == 1 }

        // T then Y are the pinyin initials of 体育; after them, CCTV-5 体育 must show and Loopback
        // News must be gone.
        ui.onNodeWithTag("tv:search").performClick()
        ui.onNodeWithTag("tv:key:T").performClick()
        ui.onNodeWithTag("tv:key:Y").performClick()
        host.untilShown(channel.getValue("CCTV-5 体育"))
        ui.onNodeWithTag(news).assertDoesNotExist()
        ui.onNodeWithTag(channel.getValue("CCTV-5 体育")).performClick()
        var played: PlaybackRequest? = null
        host.until { host.played()?.also { played = it } != null }
        // Clicking the channel must play its stream at streams/sports.m3u8, flagged as live.
        assertEquals(iptv.baseUrl + "streams/sports.m3u8", played!!.url)
        assertTrue(played!!.isLive)
    }
}

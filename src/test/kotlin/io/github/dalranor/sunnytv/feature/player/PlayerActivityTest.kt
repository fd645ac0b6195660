package io.github.dalranor.sunnytv.feature.player

import android.Manifest
import android.content.pm.ActivityInfo
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.Surface
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import io.github.dalranor.sunnytv.core.model.AppSettings
import io.github.dalranor.sunnytv.core.model.PlaybackRequest
import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.core.model.SourceKind
import io.github.dalranor.sunnytv.core.model.SubtitlePreference
import io.github.dalranor.sunnytv.core.network.SafeHttp
import io.github.dalranor.sunnytv.source.clouddrive.WebDavSource
import io.github.dalranor.sunnytv.source.emby.EmbySource
import io.github.dalranor.sunnytv.source.fnos.FnosSource
import io.github.dalranor.sunnytv.source.fnos.episodesOf
import io.github.dalranor.sunnytv.source.iptv.LiveTvSource
import io.github.dalranor.sunnytv.source.iptv.TvChannel
import io.github.dalranor.sunnytv.testing.DavServer
import io.github.dalranor.sunnytv.testing.Sp658eStandIn
import io.github.dalranor.sunnytv.testing.StandInServer
import java.io.File
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The player opened as MainActivity opens it, on requests from the sources and their stand-ins. */
@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val servers = mutableListOf<AutoCloseable>()
    private val app = PlayerHost.app

    @Before
    fun device() = PlayerHost.registerDevice()

    @After
    fun stop() = servers.forEach { it.close() }

    private fun <T : AutoCloseable> serve(server: T) = server.also { servers += it }

    private fun emby(): EmbySource = runBlocking {
        val server = serve(StandInServer("python3", "stubs/emby/server.py", "--port", "0"))
        val config = EmbySource.login(server.baseUrl, "", "ann", "lantern", SafeHttp(), app.store.deviceId, null)
        app.store.saveSources(listOf(config))
        app.emby(config)
    }

    private val opened = mutableMapOf<PlayerActivity, ActivityController<PlayerActivity>>()

    private fun play(source: EmbySource, id: String, startMs: Long): PlayerActivity {
        val request = runBlocking { source.playback(source.item(id)) }.copy(startPositionMs = startMs)
        return open(request).also { player -> PlayerHost.until { player.ready() } }
    }

    private fun open(request: PlaybackRequest): PlayerActivity =
        PlayerHost.open(request).let { controller -> controller.get().also { opened[it] = controller } }

    private fun close(player: PlayerActivity) {
        opened.getValue(player).pause().stop().destroy()
    }

    private fun click(matcher: SemanticsMatcher) {
        compose.waitForIdle()
        compose.onNode(matcher, useUnmergedTree = true).performClick()
        compose.waitForIdle()
    }

    /** The remote's keys, each down and up, as the player's window takes them. */
    private fun press(player: PlayerActivity, vararg codes: Int) {
        for (code in codes) {
            compose.waitForIdle()
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) player.dispatchKeyEvent(KeyEvent(action, code))
        }
        compose.waitForIdle()
    }

    private fun focused(tag: String) = compose.onNode(hasTestTag(tag), useUnmergedTree = true).assertIsFocused()

    private fun PlayerActivity.ready() = player?.playbackState == Player.STATE_READY
    private fun PlayerActivity.position() = player!!.currentPosition

    private fun tv(): Pair<SourceConfig, List<TvChannel>> {
        val server = serve(StandInServer("python3", "stubs/iptv/server.py", "--port", "0"))
        val config = SourceConfig("tv", SourceKind.IPTV, "TV 直播", server.baseUrl + "channels.m3u")
        app.store.saveSources(listOf(config))
        return config to runBlocking { LiveTvSource(config, SafeHttp()).channels() }
    }

    @Test
    fun playsAMovieFromItsStoredPositionAndReportsItBack() {
        val source = emby()
        val player = play(source, "movie-harbor", 1_000)
        assertEquals(1_000.0, player.position().toDouble(), 100.0)
        PlayerHost.until { player.position() > 2_000 }
        player.togglePlay()
        val paused = player.position()
        // Pausing sends a progress report; closing the player sends the stop report.
        PlayerHost.until { runBlocking { source.item("movie-harbor").positionMs } == paused }
        close(player)
        assertEquals(paused, runBlocking { source.item("movie-harbor").positionMs })
    }

    @Test
    fun playsAnFnosEpisodeOnTheStandInsBytes() {
        val server = serve(StandInServer("python3", "stubs/fnos/server.py", "--port", "0"))
        val config = runBlocking { FnosSource.login(server.baseUrl + "v/", "NAS", "demo", "demo-pass", SafeHttp(), app.store.deviceId) }
        app.store.saveSources(listOf(config))
        val source = app.media(config) as FnosSource
        val arrival = runBlocking { source.episodesOf(source.library("lib-shows").items.single()) }.first()
        val player = open(runBlocking { source.playback(arrival) })
        PlayerHost.until { player.ready() || player.error.isNotEmpty() }
        assertEquals("", player.error)
        assertEquals(4_000.0, player.player!!.duration.toDouble(), 100.0)
    }

    @Test
    fun choosesTracksShowsAssSubtitlesAndUsesChaptersAndTheIntroSkip() {
        val source = emby()
        val river = play(source, "movie-river", 1_000)
        river.togglePlay()
        river.panel = "audio"
        click(hasText("设备不支持", substring = true))
        assertEquals("此音轨无法播放，请选择其他音轨", river.selectionNotice)
        river.panel = "subtitle"
        click(hasText("en", substring = true))
        PlayerHost.until { river.lightPlayerView!!.findViewWithTag<View>(AUTHORED_ASS_VIEW_TAG).visibility == View.VISIBLE }
        assertEquals("", river.panel)
        close(river)

        val harbor = play(source, "movie-harbor", 2_000)
        harbor.togglePlay()
        harbor.panel = "chapters"
        click(hasText("0:00  ·  Opening", substring = true))
        PlayerHost.until { harbor.position() < 500 }
        // The intro runs from 0 to 1 s; skipping it lands at its end.
        click(hasTestTag("player:skip"))
        PlayerHost.until { harbor.position() >= 1_000 }
    }

    @Test
    fun theRemoteChoosesASubtitleFromThePanels() {
        val harbor = play(emby(), "movie-harbor", 1_000)
        harbor.togglePlay()
        opened.getValue(harbor).windowFocusChanged(true)
        // MENU opens 播放设置 at 音轨; down to 字幕, into its panel at 关闭字幕, down to the track, ENTER.
        press(harbor, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        PlayerHost.until { harbor.tracks.isTypeSelected(C.TRACK_TYPE_TEXT) }
        assertEquals("", harbor.panel)
        focused("player:play")
        // From the play control right past 快进 and 音轨 to 字幕, which opens its panel at the chosen
        // track, its last option; DOWN and LEFT leave focus there, and 关闭字幕 gives focus back to 字幕.
        press(harbor, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
        press(harbor, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)
        compose.onNode(hasText("chs", substring = true) and isFocused()).assertExists()
        press(harbor, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER)
        PlayerHost.until { !harbor.tracks.isTypeSelected(C.TRACK_TYPE_TEXT) }
        assertEquals("", harbor.panel)
        focused("player:subtitle")
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun castAndPlaybackInfoHoldTheFocusAndBackGivesItToTheirControls() {
        val harbor = play(emby(), "movie-harbor", 1_000)
        harbor.togglePlay()
        opened.getValue(harbor).windowFocusChanged(true)
        PlayerHost.until { harbor.people.isNotEmpty() }
        // From the play control right past 快进, 音轨, 字幕, 字幕同步 and 章节 to 演职员, whose panel opens
        // at its first person; RIGHT leaves focus there and BACK gives it back to 演职员.
        press(harbor, *IntArray(6) { KeyEvent.KEYCODE_DPAD_RIGHT }, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_RIGHT)
        compose.onNode(hasText("Lin Qiao · Keeper") and isFocused()).assertExists()
        press(harbor, KeyEvent.KEYCODE_BACK)
        assertEquals("", harbor.panel)
        focused("player:cast")
        // On past 倍速, 画面, 解码 and 定时关闭 to 播放信息: its text takes focus and keeps it from LEFT and UP.
        press(harbor, *IntArray(5) { KeyEvent.KEYCODE_DPAD_RIGHT }, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP)
        compose.onNode(hasText("视频 ", substring = true) and isFocused(), useUnmergedTree = true).assertExists()
        press(harbor, KeyEvent.KEYCODE_BACK)
        assertEquals("", harbor.panel)
        compose.onNode(hasTestTag("player:info") and hasClickAction(), useUnmergedTree = true).assertIsFocused()
    }

    @Test
    fun playsWithTheItemsDefaultSubtitleOnAndWithNoneWhenItIsOff() {
        val source = emby()
        val item = runBlocking { source.item("movie-harbor") }
        // 默认字幕 set on the item, as AppModel applies it to the request.
        fun request(choice: String) = SubtitlePreference.resolve(AppSettings(mediaSubtitlePreferences = mapOf(item.key to choice)), item)
            .apply(runBlocking { source.playback(item) }, "")
        val chinese = open(request("zh-Hans"))
        PlayerHost.until { chinese.tracks.isTypeSelected(C.TRACK_TYPE_TEXT) }
        close(chinese)
        val off = open(request(SubtitlePreference.OFF))
        PlayerHost.until { C.TRACK_TYPE_TEXT in off.player!!.trackSelectionParameters.disabledTrackTypes }
    }

    @Test
    fun subtitleTimingShowsACueThreeSecondsLater() {
        val harbor = play(emby(), "movie-harbor", 0)
        harbor.togglePlay()
        harbor.panel = "subtitle"
        click(hasText("chs", substring = true))
        // The end of the control row is scrolled off the test's narrow screen, and the overlay is a popup: both are clicked through their actions.
        for (tag in listOf("player:subtitle-timing", "subtitle-timing:3000")) {
            compose.onNode(hasTestTag(tag), useUnmergedTree = true).performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForIdle()
        }
        var shownAt = -1L
        harbor.player!!.addListener(object : Player.Listener {
            override fun onCues(cueGroup: CueGroup) { if (shownAt < 0 && cueGroup.cues.isNotEmpty()) shownAt = harbor.position() }
        })
        harbor.togglePlay()
        // The SRT's first cue starts at 0.5 s; three seconds later is 3.5 s.
        PlayerHost.until { shownAt >= 0 }
        assertEquals(3_500.0, shownAt.toDouble(), 150.0)
    }

    @Test
    fun subtitleTimingShowsTheCueEachShiftPutsAtThePositionBothWaysPausedAndPlaying() {
        val harbor = play(emby(), "movie-harbor", 0)
        harbor.togglePlay()
        harbor.panel = "subtitle"
        click(hasText("chs", substring = true))
        var shown = ""
        harbor.player!!.addListener(object : Player.Listener {
            override fun onCues(cueGroup: CueGroup) { shown = cueGroup.cues.joinToString { it.text.toString() } }
        })
        harbor.panel = "subtitle-timing"
        fun shift(cue: String, vararg steps: Long) {
            for (ms in steps) compose.onNode(hasTestTag("subtitle-timing:$ms"), useUnmergedTree = true).performSemanticsAction(SemanticsActions.OnClick)
            PlayerHost.until { shown == cue }
        }
        val lights = "The harbor lights are on."
        // Paused at 0:00: −3 s puts 3 s there, in the second cue (2.5–3.5 s); −6 s puts 6 s, past both; back at −3 s
        // the second cue shows again, and at −1 s the first.
        shift(lights, -3_000)
        shift("", -3_000)
        shift(lights, 3_000)
        shift("港口的灯亮了。", 3_000, -500, -500)
        // Playing from 3.2 s, where both cues have passed: +2.5 s puts 0.7 s there, then +0.5 s 2.7 s.
        harbor.togglePlay()
        PlayerHost.until { harbor.position() >= 3_200 }
        shift("港口的灯亮了。", 3_000, 500)
        shift(lights, -500, -500, -500, -500)
    }

    @Test
    fun playbackInfoShowsTheStartUpLineWithDiagnosticsOn() {
        app.store.saveSettings(app.store.settings().copy(diagnostics = true))
        val harbor = open(runBlocking { emby().let { it.playback(it.item("movie-harbor")) } })
        // The host's part: the picture's surface, which Robolectric's SurfaceView never creates.
        harbor.player!!.setVideoSurface(Surface(SurfaceTexture(false)))
        PlayerHost.until { harbor.rendered }
        harbor.panel = "info"
        compose.waitForIdle()
        val info = compose.onNode(hasText("首帧", substring = true), useUnmergedTree = true).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
        assertTrue(info, Regex("启动 \\d+ ms · 解析 \\d+ ms · 引擎 \\d+ ms · 首帧 \\d+ ms").containsMatchIn(info))
    }

    @Test
    fun playsTheNextEpisodeAtTheEndOfAnEpisode() {
        val source = emby()
        val player = play(source, "ep-1-1", 1_000)
        opened.getValue(player).windowFocusChanged(true)
        // Focus on 下一集 (right of 快进) when the episode ends by itself goes on to the play control,
        // also after 字幕 (past 下一集 and 音轨) opened its panel and BACK gave focus back to it. The
        // screen is laid out as the clock moves, so 下一集 leaves the row while the next context loads.
        PlayerHost.until { player.mediaContext != null }
        press(player, *IntArray(4) { KeyEvent.KEYCODE_DPAD_RIGHT }, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BACK)
        focused("player:subtitle")
        press(player, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT)
        focused("player:next")
        PlayerHost.until { compose.waitForIdle(); player.request.embyItemId == "ep-1-2" && player.ready() && player.mediaContext != null }
        assertEquals("Glue", player.request.title)
        focused("player:pause")
        // 上一集 (left of 快退) and then 下一集 (right of 快进) by the remote; each leaves the play
        // control focused, so ENTER pauses the new episode and LEFT, LEFT reaches 上一集 again.
        press(player, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER)
        PlayerHost.until { player.request.embyItemId == "ep-1-1" && player.ready() && player.mediaContext != null }
        press(player, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
        PlayerHost.until { player.request.embyItemId == "ep-1-2" && player.ready() && player.mediaContext != null }
        press(player, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(!player.player!!.playWhenReady)
        press(player, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT)
        focused("player:previous")
    }

    @Test
    fun skippingTheCreditsPlaysTheNextEpisodeFromItsStart() {
        val player = play(emby(), "ep-2-1", 1_500)
        // The first frame shows, so the next episode is made ready during the credits (from 2 s to the end at 4 s).
        player.player!!.setVideoSurface(Surface(SurfaceTexture(false)))
        PlayerHost.until { player.position() >= 3_000 }
        click(hasTestTag("player:skip"))
        PlayerHost.until { player.request.embyItemId == "ep-2-2" && player.ready() }
        PlayerHost.until { player.position() >= 1_000 || player.isFinishing }
        assertFalse(player.isFinishing)
        assertTrue(player.position() < 3_000)
    }

    @Test
    fun theNextStrmEpisodeIsResolvedAheadAndStartsOnItsPreloadedMedia() {
        app.store.saveSettings(app.store.settings().copy(performanceMode = "high"))
        val source = emby()
        val player = open(runBlocking { source.playback(source.item("ep-ferry-1")) })
        // The host's part: the picture's surface, so the first frame shows and the end's preparation starts.
        player.player!!.setVideoSurface(Surface(SurfaceTexture(false)))
        PlayerHost.until { player.request.embyItemId == "ep-ferry-2" && player.ready() }
        assertTrue(player.request.url, player.request.url.endsWith("/files/media/series/paper-lanterns-s02e02.mp4"))
        // The player took over the preload's loading thread, and its loaded media.
        assertEquals("SunnyTV-next-media", player.player!!.playbackLooper.thread.name)
    }

    @Test
    fun aStrmPlaysFromItsAddressAndOneThatFailsPlaysThroughTheServerFromTheSamePosition() {
        val source = emby()
        val boarding = runBlocking { source.item("ep-ferry-1") }
        val direct = runBlocking { source.playback(boarding) }
        assertTrue(direct.url, direct.url.endsWith("/files/media/series/paper-lanterns-s02e01.mp4"))
        assertTrue(runBlocking { source.playback(boarding, preferServerStream = true) }.url.contains("/Videos/ep-ferry-1/stream.mp4"))
        // Lost Signal's .strm holds a closed port: the same movie plays on from 1 s on the server's stream.
        val player = open(runBlocking { source.playback(source.item("movie-signal")) }.copy(startPositionMs = 1_000))
        PlayerHost.until { player.ready() || player.error.isNotEmpty() }
        assertEquals("", player.error)
        assertTrue(player.request.url, player.request.url.contains("/Videos/movie-signal/stream.mp4"))
        assertEquals(1_000.0, player.position().toDouble(), 100.0)
        assertFalse(player.hasServerFallback())
    }

    @Test
    fun switchesLiveChannelsByDigitsAndFromTheChannelPanel() {
        val (config, channels) = tv()
        val player = open(LiveTvSource.playback(config, LiveTvSource.entry(config.id, channels[0])))
        PlayerHost.until { player.ready() && player.channels.size == 3 }
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2))
        assertEquals("2", player.liveDigits)
        PlayerHost.until { player.request.title == "Weather Desk" && player.ready() }
        player.panel = "channels"
        click(hasTestTag("live:channel:2"))
        PlayerHost.until { player.request.title == "CCTV-5 体育" && player.ready() }
        assertEquals("", player.panel)
    }

    @Test
    fun playsTheMainTitleOfABlurayIsoServedOverHttp() {
        val dav = serve(DavServer { File(it, "disc.iso").writeBytes(iso()) })
        val config = SourceConfig("cd2", SourceKind.CLOUDDRIVE, "CD2", dav.baseUrl, username = DavServer.USER, secret = DavServer.PASSWORD)
        val source = WebDavSource(config, SafeHttp())
        val request = runBlocking { source.playback(source.list().single()) }
        val player = open(request)
        PlayerHost.until { player.ready() || player.error.isNotEmpty() }
        assertEquals("", player.error)
        assertEquals(1_000.0, player.player!!.duration.toDouble(), 150.0)
        PlayerHost.until { player.decoderName == "test.avc.decoder" }
    }

    @Test
    fun aFailedStreamShowsItsErrorAndATransientOneIsRetriedOnce() {
        val (config, channels) = tv()
        val missing = channels[0].copy(url = channels[0].url.replace("news", "missing"))
        val player = open(LiveTvSource.playback(config, LiveTvSource.entry(config.id, missing)))
        PlayerHost.until { player.error.isNotEmpty() }
        assertEquals("播放失败：服务器返回 HTTP 404", player.error)
        assertEquals(0, player.autoRetryAttempts)

        // A stream that already showed pictures and then lost its connection is retried once.
        val policy = PlayerLoadErrorPolicy(canRecognizeDisc = false, activity = player, isDisc = false)
        player.error = ""
        player.rendered = true
        val spec = DataSpec(Uri.parse(missing.url))
        val lost = HttpDataSource.HttpDataSourceException(SocketTimeoutException(), spec, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT, HttpDataSource.HttpDataSourceException.TYPE_READ)
        fun attempt(count: Int) = policy.getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo(LoadEventInfo(0, spec, 0), MediaLoadData(C.DATA_TYPE_MEDIA), lost, count))
        assertEquals(1_500L, attempt(1))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("网络读取暂时中断，正在自动重试一次…", player.status)
        assertEquals(C.TIME_UNSET, attempt(2))
        assertEquals(1, player.autoRetryAttempts)
    }

    @Test
    fun theSleepTimerClosesThePlayer() {
        val source = emby()
        val player = play(source, "movie-harbor", 0)
        player.togglePlay()
        player.panel = "sleep"
        click(hasText("15 分钟后关闭", substring = true))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14))
        assertTrue(!player.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertTrue(player.isFinishing)
    }

    @Test
    @Config(shadows = [WindowSurfaceView::class])
    fun offTvTheLightStripTakesTheVideoEdgesTheSamplerReads() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val strip = Sp658eStandIn(app).apply { advertise() }
        app.ambilight.save(app.ambilight.config.value.copy(enabled = true))
        play(emby(), "movie-harbor", 0)
        // The copy runs on its own thread but is timed by the main clock: moving that 1 ms a step keeps it a fast copy.
        PlayerHost.until(stepMs = 1) { strip.slots != null }
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp-land")
    fun lockKeepsTheCurrentRotationUntilItIsPressedAgain() {
        val player = play(emby(), "movie-harbor", 0)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, player.requestedOrientation)
        player.controls = true
        click(hasTestTag("player:lock"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.requestedOrientation)
        click(hasTestTag("player:lock"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, player.requestedOrientation)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    fun onANarrowPhoneTheControlRowScrollsToItsLastControls() {
        val player = play(emby(), "movie-harbor", 0)
        player.controls = true
        compose.onNode(hasTestTag("player:lock"), useUnmergedTree = true).performScrollTo().assertIsDisplayed()
    }

    /** A UDF image holding one playlist of one clip (the IPTV stand-in's segment as M2TS). */
    private fun iso(): ByteArray {
        val root = kotlin.io.path.createTempDirectory("bdmv").toFile()
        val ts = File("stubs/iptv/streams/segment.ts").readBytes()
        val m2ts = ByteBuffer.allocate(ts.size / 188 * 192).apply {
            for (i in 0 until ts.size / 188) putInt(0).put(ts, i * 188, 188)
        }.array()
        val mpls = ByteBuffer.allocate(72).apply {
            put("MPLS0200".toByteArray()).putInt(40).position(40)
            putInt(28).putShort(0).putShort(1).putShort(0)
            putShort(20).put("00000M2TS".toByteArray()).putShort(0).put(0).putInt(0).putInt(45_000)
        }.array()
        val clpi = ByteBuffer.allocate(66).apply {
            put("HDMV0200".toByteArray()).putInt(40).position(40)
            putInt(22).put(0).put(1).putInt(0).put(1).put(0)
            putShort(0x1001).putInt(0).putInt(0).putInt(45_000)
        }.array()
        for ((path, bytes) in listOf("PLAYLIST/00000.mpls" to mpls, "CLIPINF/00000.clpi" to clpi, "STREAM/00000.m2ts" to m2ts)) {
            File(root, "BDMV/$path").apply { parentFile.mkdirs() }.writeBytes(bytes)
        }
        val iso = File(root.parentFile, root.name + ".iso")
        val made = ProcessBuilder("genisoimage", "-quiet", "-udf", "-o", iso.path, root.path).inheritIO().start().waitFor()
        check(made == 0)
        return iso.readBytes().also { iso.delete(); root.deleteRecursively() }
    }
}

/*
 * Loads a playlist served by a local Python server through LiveTvSource, then checks groups,
 * resolved stream and logo URLs, logo candidates and the live playback request. A second test
 * shows that playlist addresses with a scheme other than http or https are refused.
 */
package io.github.dalranor.sunnytv.source.iptv

import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.core.model.SourceKind
import io.github.dalranor.sunnytv.core.network.SafeHttp
import io.github.dalranor.sunnytv.testing.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LiveTvSourceTest {
    /**
     * The address is the playlist URL that channels() fetches.
     */
    private fun config(address: String) = SourceConfig("tv", SourceKind.IPTV, "TV 直播", address)

    @Test
    fun loadsGroupsChannelsAndLogosFromAServedPlaylist() = runBlocking {
        StandInServer("python3", "stubs/iptv/server.py", "--port", "0").use { server ->
            val config = config(server.baseUrl + "channels.m3u")
            val channels = LiveTvSource(config, SafeHttp()).channels()
            assertEquals(listOf("Loopback News", "Weather Desk", "CCTV-5 体育"), channels.map { it.title })
            // A comma inside the quoted group-title stays part of the group.
            assertEquals(listOf("新闻", "体育,赛事"), channels.map { it.group }.distinct())
            // Relative stream and logo paths in the playlist resolve against the playlist's own
            // URL.
            assertEquals(server.baseUrl + "streams/news.m3u8", channels[0].url)
            assertEquals(server.baseUrl + "logos/news.png", channels[0].logo)
            // A known channel name puts the bundled logo before the playlist's own.
            val logos = TvLogoCatalog.candidates(channels[2])
            // A known channel name gets a bundled asset logo first, ahead of the playlist's logo.
            assertTrue(logos[0].startsWith("file:///android_asset/tv-logos/"))
            assertEquals(channels[2].logo, logos[1])
            // An unrecognised name gets only the playlist's own logo.
            assertEquals(listOf(channels[1].logo), TvLogoCatalog.candidates(channels[1]))
            // entry() wraps the channel under the source id; an .m3u8 stream gives the HLS MIME
            // type and a live request.
            val request = LiveTvSource.playback(config, LiveTvSource.entry(config.id, channels[0]))
            assertEquals("application/x-mpegURL", request.mimeType)
            assertTrue(request.isLive)
        }
    }

    @Test
    fun refusesAPlaylistAddressThatIsNotHttp() {
        // Each address must fail with IllegalArgumentException; the address is the assertion
        // message, so a failure names the one that passed.
        for (address in listOf("ftp://127.0.0.1/channels.m3u", "file:///sdcard/channels.m3u", "rtmp://127.0.0.1/live")) {
            assertThrows(address, IllegalArgumentException::class.java) {
                runBlocking { LiveTvSource(config(address), SafeHttp()).channels() }
            }
        }
    }
}

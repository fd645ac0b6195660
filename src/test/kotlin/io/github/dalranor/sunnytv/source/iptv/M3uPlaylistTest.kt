/*
 * Parses playlist text with M3uPlaylist.parse against a fixed base URL. The first test shows which
 * lines become channels and how their fields are filled and resolved. The second test shows the
 * inputs that are refused and the message each refusal gives.
 */
package io.github.dalranor.sunnytv.source.iptv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class M3uPlaylistTest {
    /**
     * The playlist's own URL, against which relative stream and logo paths resolve.
     */
    private val base = "http://127.0.0.1:8080/lists/tv.m3u"

    private fun parse(text: String) = M3uPlaylist.parse(text.toByteArray(), base)

    private fun refused(text: String) =
        assertThrows(IllegalArgumentException::class.java) { parse(text) }.message

    @Test
    fun channelsTakeTheirFieldsFromTheLatestExtinf() {
        // A leading byte order mark before #EXTM3U is tolerated.
        val channels = parse(
            "\uFEFF#EXTM3U\n" +
                "#EXTINF:-1 tvg-name=\"Named\" tvg-id=\"n1\" tvg-logo=\"../logos/n.png\",\n" +
                "live/n.m3u8?token=1\n" +
                "http://127.0.0.1:8080/orphan.ts\n" +
                "#EXTINF:-1 group-title=\"更新时间\",2024-01-01\n" +
                "http://127.0.0.1:8080/stamp.ts\n" +
                "#EXTINF:-1 group-title=\"  \",Direct\n" +
                "rtmp://127.0.0.1/direct\n" +
                "#EXTINF:-1,Again\n" +
                "http://127.0.0.1:8080/lists/live/n.m3u8?token=1\n" +
                "#EXTINF:-1 group-title=\"影视\",Film\n" +
                "https://127.0.0.1/film.mpd\n",
        )
        // The title falls back to tvg-name and the group to 未分类; references resolve against the
        // playlist; a URL line without #EXTINF, a non-HTTP stream, a 更新时间 entry and a repeat of
        // an earlier URL give no channel.
        assertEquals(listOf("Named", "Film"), channels.map { it.title })
        assertEquals(listOf("未分类", "影视"), channels.map { it.group })
        // "live/n.m3u8?token=1" resolves under /lists/, so the later "Again" entry with the same
        // absolute URL adds no channel.
        assertEquals("http://127.0.0.1:8080/lists/live/n.m3u8?token=1", channels[0].url)
        // "../logos/n.png" climbs out of /lists/ to /logos/n.png.
        assertEquals("http://127.0.0.1:8080/logos/n.png", channels[0].logo)
        // Every channel id has a fixed length of 64 characters.
        assertEquals(64, channels[0].id.length)
        // A channel without tvg-logo has an empty logo.
        assertEquals("", channels[1].logo)
    }

    @Test
    fun thingsThatAreNotAChannelListAreRefused() {
        assertEquals("请填写 M3U 频道列表地址，而不是项目网页或视频地址", refused("<html></html>"))
        assertEquals(
            "这是 HLS 视频清单，请填写包含频道名称的 M3U 频道列表",
            refused("#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6,\nseg.ts\n"),
        )
        assertEquals("频道列表中没有可用的 HTTP / HTTPS 频道", refused("#EXTM3U\n#EXTINF:-1,A\nudp://239.0.0.1:1234\n"))
        // A single line of 32,769 characters is too long.
        assertEquals("TV 频道列表中存在过长的行", refused("#EXTM3U\n" + "x".repeat(32_769)))
        assertThrows(IllegalArgumentException::class.java) {
            // One byte over MAX_BYTES is refused before any parsing.
            M3uPlaylist.parse(ByteArray(M3uPlaylist.MAX_BYTES + 1), base)
        }
        // A base URL with the file scheme is refused even for a valid header.
        assertThrows(IllegalArgumentException::class.java) { M3uPlaylist.parse("#EXTM3U\n".toByteArray(), "file:///a.m3u") }
    }
}

package io.github.dalranor.sunnytv.core.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class HttpPolicyTest {
    private fun rejected(url: String) =
        assertThrows(url, IllegalArgumentException::class.java) { HttpPolicy.validate(url) }

    @Test
    fun validateRefusesEmptyForeignAndCredentialAddresses() {
        assertEquals("请填写服务器地址", rejected("").message)
        rejected("   ")
        rejected("ftp://nas.local/film.mkv")
        rejected("rtmp://live.example/tv")
        rejected("file:///sdcard/a.m3u")
        rejected("not an address")
        rejected("http://")
        rejected("http://user:secret@nas.local/")
        rejected("https://token@nas.local/")
    }

    @Test
    fun validateKeepsEncodedAndDecodedPaths() {
        val url = HttpPolicy.validate("https://NAS.local:8443/电影/a b.m3u8?token=1")
        assertEquals("https", url.scheme)
        assertEquals("nas.local", url.host)
        assertEquals(8443, url.port)
        assertEquals("/电影/a b.m3u8", url.path)
        assertEquals("/%E7%94%B5%E5%BD%B1/a%20b.m3u8", url.rawPath)
        assertEquals("token=1", url.rawQuery)
    }

    @Test
    fun serverBaseMakesADirectoryAddress() {
        assertEquals("http://192.168.1.5:8096/", HttpPolicy.serverBase(" 192.168.1.5:8096 "))
        assertEquals("https://nas.local/dav/", HttpPolicy.serverBase("https://nas.local/dav?x=1#top"))
        assertEquals("https://nas.local/dav/", HttpPolicy.serverBase("https://nas.local/dav/"))
        assertEquals("http://nas.local/", HttpPolicy.serverBase("http://nas.local"))
        assertThrows(IllegalArgumentException::class.java) { HttpPolicy.serverBase("") }
        assertThrows(IllegalArgumentException::class.java) { HttpPolicy.serverBase("ftp://nas.local/") }
    }

    @Test
    fun isScopedKeepsToTheBaseDirectory() {
        val base = "https://nas.local/dav/"
        assertTrue(HttpPolicy.isScoped(base, base))
        assertTrue(HttpPolicy.isScoped("https://nas.local/dav/films/a.mkv?x=1", base))
        assertTrue(HttpPolicy.isScoped("https://nas.local/dav/films/", "https://nas.local/dav"))
        // The same path with a query counts as inside an exact (non-directory) base.
        assertTrue(HttpPolicy.isScoped("https://nas.local/v/api/v1/list?page=2", "https://nas.local/v/api/v1/list"))
        assertFalse(HttpPolicy.isScoped("https://nas.local/dav2/a.mkv", "https://nas.local/dav"))
        assertFalse(HttpPolicy.isScoped("https://nas.local/", base))
        // Dot segments, plain or encoded, are resolved before the check.
        assertFalse(HttpPolicy.isScoped("https://nas.local/dav/../etc/passwd", base))
        assertFalse(HttpPolicy.isScoped("https://nas.local/dav/%2e%2e/etc", base))
        assertFalse(HttpPolicy.isScoped("https://nas.local/dav/..%2Fetc", base))
        // Another scheme, host or port, credentials, or nonsense.
        assertFalse(HttpPolicy.isScoped("http://nas.local/dav/a", base))
        assertFalse(HttpPolicy.isScoped("https://evil.example/dav/a", base))
        assertFalse(HttpPolicy.isScoped("https://nas.local.evil.example/dav/a", base))
        assertFalse(HttpPolicy.isScoped("https://nas.local:8443/dav/a", base))
        assertFalse(HttpPolicy.isScoped("https://u:p@nas.local/dav/a", base))
        assertFalse(HttpPolicy.isScoped("", base))
        assertFalse(HttpPolicy.isScoped("https://nas.local/dav/a", ""))
    }

    @Test
    fun resolveReferenceFollowsPlaylistAndFolderLinks() {
        val list = "http://iptv.local/lists/tv.m3u?key=1"
        assertEquals("http://iptv.local/lists/cctv1.m3u8", HttpPolicy.resolveReference(list, "cctv1.m3u8"))
        assertEquals("http://iptv.local/logo/a.png", HttpPolicy.resolveReference(list, "/logo/a.png"))
        assertEquals("https://cdn.example/live/1.m3u8", HttpPolicy.resolveReference(list, " https://cdn.example/live/1.m3u8 "))
        assertEquals("http://cdn.example/x.ts", HttpPolicy.resolveReference(list, "//cdn.example/x.ts"))
        assertEquals("https://nas.local/dav/", HttpPolicy.resolveReference("https://nas.local/dav/films/", "../"))
        assertEquals("https://nas.local/", HttpPolicy.resolveReference("https://nas.local/", "../"))
        assertThrows(IllegalArgumentException::class.java) { HttpPolicy.resolveReference(list, "rtmp://live.example/tv") }
        assertThrows(IllegalArgumentException::class.java) { HttpPolicy.resolveReference(list, "http://u:p@cdn.example/x") }
        assertThrows(IllegalArgumentException::class.java) { HttpPolicy.resolveReference("", "a.m3u8") }
    }
}

package io.github.dalranor.sunnytv.core.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import io.github.dalranor.sunnytv.core.storage.FontStore
import java.io.File
import java.net.InetAddress
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A phone on the LAN uploads a font to the TV; here the phone is this test, over loopback. */
@RunWith(RobolectricTestRunner::class)
class FontUploadServerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val http = OkHttpClient()
    private lateinit var server: FontUploadServer

    @Before
    fun start() {
        server = FontUploadServer(
            InetAddress.getByName("127.0.0.1"),
            FontStore.MAX_BYTES,
            receive = { input, name -> FontStore.import(context, input, name) },
        )
    }

    @After
    fun stop() = server.close()

    // A font the machine has, or failing that the smallest start a TrueType font can have.
    private fun fontBytes(): ByteArray =
        File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").takeIf(File::isFile)?.readBytes()
            ?: byteArrayOf(0, 1, 0, 0) + ByteArray(252)

    private fun post(body: ByteArray, name: String?) = http.newCall(
        Request.Builder().url(server.url + "/font")
            .apply { if (name != null) header("X-Font-Name", name) }
            .post(body.toRequestBody("application/octet-stream".toMediaType()))
            .build(),
    ).execute().use { it.code to it.body!!.string() }

    @Test
    fun servesPageAndStoresPostedFont() {
        val (status, page) = http.newCall(Request.Builder().url(server.url).build()).execute()
            .use { it.code to it.body!!.string() }
        assertEquals(200, status)
        assertTrue(page.contains("上传字体") && page.contains("accept=\".ttf,.otf,.ttc\""))

        val font = fontBytes()
        val (code, reply) = post(font, "My%20Font.ttf")
        assertEquals(reply, 200, code)
        assertEquals("字体已导入，可以关闭此页面。", reply)

        val stored = FontStore.list(context).single()
        assertEquals("My Font", stored.label)
        assertTrue(stored.id.endsWith(".ttf"))
        assertTrue(font.contentEquals(stored.file.readBytes()))
        assertEquals(stored.file, FontStore.file(context, stored.id))
    }

    @Test
    fun postWithoutFileIsRefusedAndStoresNothing() {
        val (code, reply) = post(ByteArray(0), null)
        assertEquals(413, code)
        assertEquals("字体文件大小须为 1 字节至 64 MB。", reply)
        // A file that is not a font is refused too.
        assertEquals(400, post("hello".toByteArray(), "notes.ttf").first)
        assertTrue(FontStore.list(context).isEmpty())
        // The server is still there for the next try.
        assertEquals(200, http.newCall(Request.Builder().url(server.url).build()).execute().use { it.code })
    }
}

/*
 * Drives the cloud pages end to end with D-pad keys and clicks, against a WebDAV server seeded
 * with a 影片 folder that holds Night Walk.mkv and an empty Links folder. signIn walks from the
 * start screen to the CloudDrive2 form and submits it. The tests then check the app's model
 * (sources, route, busy) and host.played(), not only the screen. Each key press first waits for
 * the UI to settle, because a press can open a page that the next key must land on.
 */
package io.github.dalranor.sunnytv.feature.ui

import android.view.KeyEvent
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import io.github.dalranor.sunnytv.core.model.PlaybackRequest
import io.github.dalranor.sunnytv.core.model.SourceKind
import io.github.dalranor.sunnytv.feature.Route
import io.github.dalranor.sunnytv.testing.DavServer
import io.github.dalranor.sunnytv.testing.AppHost
import io.github.dalranor.sunnytv.testing.focusedTag
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The cloud pages and the CloudDrive2 dialog, from the program's start, against rclone's WebDAV. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class CloudScreensTest {
    private val host = AppHost()
    @get:Rule val rule = host.rule
    /**
     * Seeds the served folder when the server is built; the .strm test later adds a file to Links
     * through dav.folder.
     */
    private val dav = DavServer { folder ->
        File(folder, "影片").mkdir()
        File(folder, "影片/Night Walk.mkv").writeBytes(ByteArray(2000) { it.toByte() })
        File(folder, "Links").mkdir()
    }

    /**
     * Closes the server after each test, since JUnit builds a fresh instance, and so a fresh
     * server, for every test.
     */
    @After
    fun stop() = dav.close()


    /** Presses each key once the screen has taken in what came before it (a page the model opened). */
    private fun press(vararg codes: Int) {
        // Waiting before every key, not just once, keeps a key from reaching a screen that has not
        // yet composed the page the previous key opened; the final wait lets the caller query the
        // result straight away.
        for (code in codes) {
            host.compose.waitForIdle()
            // Each code goes to the activity as a down event followed by an up event, the way a
            // remote sends it.
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) host.compose.activity.dispatchKeyEvent(KeyEvent(action, code))
        }
        host.compose.waitForIdle()
    }

    /** From the navigation to 媒体库, down to its 云盘 tile and into the cloud page. */
    private fun openCloud() = press(UP, RIGHT, ENTER, DOWN, ENTER)

    /**
     * Only the password varies, so one helper serves both the accepted sign-in and the refused
     * one.
     */
    private fun signIn(password: String) {
        val ui = host.compose
        openCloud()
        ui.onNodeWithTag("cloud:add").performClick()
        // The name is replaced rather than appended to, so any text already in that field is
        // overwritten.
        ui.onNodeWithTag("source:name").performTextReplacement("家")
        ui.onNodeWithTag("source:address").performTextInput(dav.baseUrl)
        ui.onNodeWithTag("source:username").performTextInput(DavServer.USER)
        ui.onNodeWithTag("source:password").performTextInput(password)
        ui.onNodeWithTag("source:save").performScrollTo().performClick()
    }

    @Test
    fun addsACloudDriveThenBrowsesPlaysAndAddsAFolderAsASource() {
        val model = host.model()
        val ui = host.compose
        signIn(DavServer.PASSWORD)
        host.untilShown("cd2:choose")
        ui.onNodeWithTag("cd2:path").assertTextEquals("/")
        // The root lists its folders; 影片 opens under its own path, and 上一级 goes back.
        val films = dav.baseUrl + "%E5%BD%B1%E7%89%87/"
        host.untilShown("cd2:folder:$films")
        ui.onNodeWithTag("cd2:folder:$films").performClick()
        // The path label changes only once the listing loads, so the assertion runs inside
        // runCatching and is retried until it passes.
        host.until { runCatching { ui.onNodeWithTag("cd2:path").assertTextEquals("/影片/") }.isSuccess }
        ui.onNodeWithTag("cd2:up").performClick()
        host.until { runCatching { ui.onNodeWithTag("cd2:path").assertTextEquals("/") }.isSuccess }
        ui.onNodeWithTag("cd2:choose").performClick()
        // Choosing at the root saves the drive as the single source.
        host.until { model.sources.size == 1 }
        val drive = model.sources.single()
        assertEquals(SourceKind.CLOUDDRIVE to "家", drive.kind to drive.name)

        // The drive's tile, then its folders: 使用此目录 first, then Links and 影片.
        press(DOWN, DOWN, ENTER)
        host.untilShown("cd2:folder:$films")
        press(DOWN, DOWN, DOWN, ENTER)
        host.untilShown("cloud:file:${films}Night%20Walk.mkv")
        press(DOWN, DOWN, ENTER)
        var played: PlaybackRequest? = null
        // The also block keeps the request that ended the wait, so the assertion below checks that
        // same value.
        host.until { host.played()?.also { played = it } != null }
        assertEquals(films + "Night%20Walk.mkv", played!!.url)

        // The test expects this step to save the open 影片 folder as a second source and return to
        // Route.Cloud; waiting on busy as well keeps the list stable before its last entry is
        // read.
        press(UP, ENTER)
        host.until { model.route == Route.Cloud && model.sources.size == 2 && !model.busy }
        val film = model.sources.last()
        assertEquals("影片" to films, film.name to film.baseUrl)
        // Opened afresh, the cloud page starts on its entry tile, 添加 CloudDrive2; the folder added
        // has its tile under the drive's.
        openCloud()
        assertEquals("cloud:add", host.compose.focusedTag())
        press(DOWN, DOWN)
        // From the entry tile, the first step down reaches the drive's tile and the second reaches
        // the folder source's tile.
        assertEquals("cloud:source:${film.id}", host.compose.focusedTag())
        press(ENTER)
        // Entering the folder's tile opens it as a Route.Folder built from its source id, base URL
        // and name.
        assertEquals(Route.Folder(film.id, films, "影片"), model.route)
    }

    @Test
    fun aRefusedSignInStaysOnTheFormWithTheServersAnswer() {
        val model = host.model()
        signIn("nope")
        host.untilShown("cd2:error")
        host.compose.onNodeWithTag("cd2:error").assertTextContains("401", substring = true)
        host.compose.onNodeWithTag("source:save").assertExists()
        assertEquals(emptyList<Any>(), model.sources)
    }

    @Test
    fun aStrmFilePlaysTheAddressItHolds() {
        val model = host.model()
        val target = dav.baseUrl + "%E5%BD%B1%E7%89%87/Night%20Walk.mkv"
        // The link file holds the target URL with a trailing newline; the assertion below expects
        // the played URL without it.
        File(dav.folder, "Links/Quiet River.strm").writeText(target + "\n")
        // Adds the drive through the model on the UI thread, skipping the form, and passes an
        // empty callback.
        host.compose.runOnUiThread { model.addSource(SourceKind.CLOUDDRIVE, "家", dav.baseUrl, DavServer.USER, DavServer.PASSWORD, {}) }
        // Waiting on busy as well as on the list lets the add finish before the page is opened.
        host.until { model.sources.isNotEmpty() && !model.busy }
        openCloud()
        press(DOWN, DOWN, ENTER)
        host.untilShown("cd2:folder:${dav.baseUrl}Links/")
        // The folder page opens on 使用此目录; Links is the folder below it.
        press(DOWN, ENTER)
        host.untilShown("cloud:file:${dav.baseUrl}Links/Quiet%20River.strm")
        press(DOWN, DOWN, ENTER)
        var played: PlaybackRequest? = null
        host.until { host.played()?.also { played = it } != null }
        assertEquals(target, played!!.url)
        // The request carries a Matroska type even though the entry opened is a .strm link.
        assertEquals("video/x-matroska", played!!.mimeType)
    }

    /**
     * ENTER is DPAD_CENTER, a TV remote's select key, so the key sequences read as remote presses.
     */
    private companion object {
        const val UP = KeyEvent.KEYCODE_DPAD_UP
        const val DOWN = KeyEvent.KEYCODE_DPAD_DOWN
        const val RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT
        const val ENTER = KeyEvent.KEYCODE_DPAD_CENTER
    }
}

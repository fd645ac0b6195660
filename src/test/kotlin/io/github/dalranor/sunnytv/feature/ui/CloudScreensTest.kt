package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import io.github.dalranor.sunnytv.core.model.PlaybackRequest
import io.github.dalranor.sunnytv.core.model.SourceKind
import io.github.dalranor.sunnytv.feature.AppModel
import io.github.dalranor.sunnytv.feature.Route
import io.github.dalranor.sunnytv.testing.DavServer
import io.github.dalranor.sunnytv.testing.AppHost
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
    private val dav = DavServer { folder ->
        File(folder, "影片").mkdir()
        File(folder, "影片/Night Walk.mkv").writeBytes(ByteArray(2000) { it.toByte() })
    }

    @After
    fun stop() = dav.close()

    private fun signIn(model: AppModel, password: String) {
        val ui = host.compose
        // No navigation tile leads to the cloud page; the route is opened as a page would open it.
        ui.runOnUiThread { model.navigate(Route.Cloud) }
        ui.onNodeWithTag("cloud:add").performClick()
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
        signIn(model, DavServer.PASSWORD)
        host.untilShown("cd2:choose")
        ui.onNodeWithTag("cd2:path").assertTextEquals("/")
        ui.onNodeWithTag("cd2:choose").performClick()
        host.until { model.sources.size == 1 }
        val drive = model.sources.single()
        assertEquals(SourceKind.CLOUDDRIVE to "家", drive.kind to drive.name)

        val films = dav.baseUrl + "%E5%BD%B1%E7%89%87/"
        ui.onNodeWithTag("cloud:source:${drive.id}").performClick()
        host.untilShown("cd2:folder:$films")
        ui.onNodeWithTag("cd2:folder:$films").performClick()
        host.untilShown("cloud:file:${films}Night%20Walk.mkv")
        ui.onNodeWithTag("cloud:file:${films}Night%20Walk.mkv").performClick()
        var played: PlaybackRequest? = null
        host.until { host.played()?.also { played = it } != null }
        assertEquals(films + "Night%20Walk.mkv", played!!.url)

        ui.onNodeWithTag("cloud:use").performClick()
        host.until { model.route == Route.Cloud && model.sources.size == 2 }
        val film = model.sources.last()
        assertEquals("影片" to films, film.name to film.baseUrl)
        ui.onNodeWithTag("cloud:source:${film.id}").assertExists()
    }

    @Test
    fun aRefusedSignInStaysOnTheFormWithTheServersAnswer() {
        val model = host.model()
        signIn(model, "nope")
        host.untilShown("cd2:error")
        host.compose.onNodeWithTag("cd2:error").assertTextContains("401", substring = true)
        host.compose.onNodeWithTag("source:save").assertExists()
        assertEquals(emptyList<Any>(), model.sources)
    }
}

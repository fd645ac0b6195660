/*
 * Opens the update activity under Robolectric against a local Python update server, then waits
 * until the screen shows that a newer release exists and shows its version. The server starts and
 * the update-root system property is set while the test instance is built, before the compose rule
 * launches the activity. As a result, the check that runs as the screen opens already uses the
 * local address.
 */
package io.github.dalranor.sunnytv.feature.update

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import io.github.dalranor.sunnytv.testing.StandInServer
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The update screen checks the stand-in update server as it opens. */
@RunWith(RobolectricTestRunner::class)
class UpdateScreenTest {
    private val server = StandInServer("python3", "stubs/update/server.py", "--port", "0").also {
        System.setProperty("sunnytv.update.root", it.baseUrl + "updates/")
    }

    @get:Rule
    val compose = createAndroidComposeRule<GithubUpdateActivity>()

    @After
    fun stop() {
        System.clearProperty("sunnytv.update.root")
        server.close()
    }

    @Test
    fun showsTheNewerReleaseWithItsVersion() {
        // The first wait is long because it covers the screen's network check; the second wait
        // finds "1.2.1" as a substring of any node's text.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("发现新版本").fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("1.2.1", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}

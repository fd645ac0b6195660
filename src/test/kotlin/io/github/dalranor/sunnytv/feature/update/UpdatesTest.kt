/*
 * Drives OfficialUpdates and ExperimentalUpdater against a local Python server that answers both
 * the official update root and the GitHub release API. Before each test, pointAtStandIn sets the
 * system properties and Robolectric's install permission, and clears FileProvider's cache; after
 * each test, stop clears the properties and closes the server. The tests cover which channel
 * answers, a download with its progress and a refused concurrent download, and the installer or
 * permission intent. They also cover the automatic path on start, with its currency checks, and
 * the WebDAV channel reading a release folder laid out on a DavServer. Downloads are compared byte
 * for byte with the release package on disk.
 */
package io.github.dalranor.sunnytv.feature.update

import io.github.dalranor.sunnytv.testing.await
import android.content.Intent
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import io.github.dalranor.sunnytv.SunnyApp
import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.core.model.SourceKind
import io.github.dalranor.sunnytv.core.storage.ConfigStore
import io.github.dalranor.sunnytv.testing.DavServer
import io.github.dalranor.sunnytv.testing.StandInServer
import java.io.File
import java.net.ServerSocket
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import io.github.dalranor.sunnytv.MainActivity
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Update checks, downloads and installs against the stand-in update server (official root and
 * GitHub release API at once), pointed at by the sunnytv.update.* system properties.
 */
@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    /**
     * A new server per test instance on a free port; stop closes it after each test.
     */
    private val server = StandInServer("python3", "stubs/update/server.py", "--port", "0")
    private val app = ApplicationProvider.getApplicationContext<SunnyApp>()
    private val store = ConfigStore(app)
    private val release = File("stubs/update/release")
    /**
     * The expected package bytes, compared with downloaded files and with what the installer's
     * content URI serves.
     */
    private val apk = File(release, "SunnyTV-v1.2.1.apk").readBytes()

    @Before
    fun pointAtStandIn() {
        System.setProperty("sunnytv.update.root", server.baseUrl + "updates/")
        System.setProperty("sunnytv.update.github", server.baseUrl + "repos/dalranor/SunnyTV/releases/latest")
        // With install requests allowed, install() opens the package installer; the second test
        // turns this off to reach the permission screen.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // FileProvider keeps the first cache folder it saw; each test here gets a new one.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun stop() {
        // Both properties are cleared so a later test does not inherit this server's address.
        System.clearProperty("sunnytv.update.root")
        System.clearProperty("sunnytv.update.github")
        server.close()
    }

    @Test
    fun findsTheNewerReleaseOnTheOfficialServerElseOnGithub() = runBlocking {
        // With the official root reachable, the release comes from the SERVER channel, while
        // githubOnly forces the GitHub answer.
        val official = OfficialUpdates.latest()
        assertEquals(listOf("1.2.1", 121L, UpdateChannel.SERVER), listOf(official.versionName, official.versionCode, official.channel))
        assertEquals(UpdateChannel.GITHUB, OfficialUpdates.latest(githubOnly = true).channel)

        // Binding port 0 and closing the socket at once leaves a port nothing listens on, so the
        // official root fails and latest() falls back to GitHub.
        val closed = ServerSocket(0).use { it.localPort }
        System.setProperty("sunnytv.update.root", "http://127.0.0.1:$closed/updates/")
        val github = OfficialUpdates.latest()
        assertEquals(listOf("1.2.1", 121L, UpdateChannel.GITHUB), listOf(github.versionName, github.versionCode, github.channel))
        // The package URL comes from the GitHub release answer, which the server builds on its own
        // base URL.
        assertEquals(server.baseUrl + "dalranor/SunnyTV/releases/download/v1.2.1/SunnyTV-v1.2.1.apk", github.apk)
    }

    @Test
    fun downloadsWithProgressRefusesASecondDownloadAndOpensTheInstaller() = runBlocking {
        val selected = OfficialUpdates.latest()
        val progress = mutableListOf<Int>()
        // Holds the outcome of a second download started from inside the first one's progress
        // callback, while the first is still running.
        var second: Result<File>? = null
        val file = OfficialUpdates.download(app, selected, UpdateChannel.SERVER) { percent ->
            progress += percent
            // The guard makes only the first callback try the nested download; runBlocking runs it
            // to completion on the callback's thread.
            if (second == null) second = runCatching { runBlocking { OfficialUpdates.download(app, selected, UpdateChannel.SERVER) } }
        }
        assertEquals("已有更新正在下载，请等待当前任务完成", second!!.exceptionOrNull()?.message)
        // Progress ends exactly at 100 and every earlier report stays below it.
        assertEquals(100, progress.last())
        assertTrue(progress.dropLast(1).all { it < 100 })
        assertArrayEquals(apk, file.readBytes())

        // A selection whose version code (122) differs from what the GitHub channel publishes
        // (121) is refused instead of downloaded.
        val changed = runCatching { OfficialUpdates.download(app, selected.copy(versionCode = 122), UpdateChannel.GITHUB) }
        assertEquals("此下载渠道版本已变化或尚未同步，请重新检查或选择其他渠道", changed.exceptionOrNull()?.message)

        ExperimentalUpdater(app).install(file)
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The package is handed out through a FileProvider content URI under the updates
        // authority, and reading that URI gives back the same bytes.
        assertEquals("io.github.dalranor.sunnytv.updates", installer.data?.authority)
        assertArrayEquals(apk, app.contentResolver.openInputStream(installer.data!!)!!.readBytes())

        // Without the install permission the permission screen opens instead.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        ExperimentalUpdater(app).install(file)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
    }

    /** MainActivity.onStart's official-channel path (MainActivity is not in the build yet). */
    private fun startUpdate(installed: Long, during: () -> Unit = {}) = runBlocking {
        // Gives null when the store holds no automatic-update request.
        val request = automaticUpdateRequest(store) ?: return@runBlocking null
        // The isCurrent lambda lets the preparation check whether the preferences behind the
        // request still hold while it works.
        val installer = prepareAutomaticOfficialUpdate(installed, request, OfficialUpdates::latest, { request.isCurrent(store) }) { found, channel ->
            during()
            OfficialUpdates.download(app, found, channel)
        }
        // Checked again after the download, so a preference changed meanwhile keeps the installer
        // from opening.
        if (installer != null && request.isCurrent(store)) ExperimentalUpdater(app).install(installer)
        installer
    }

    @Test
    fun automaticUpdateOnStartDownloadsANewerReleaseAndOpensTheInstaller() {
        // Enabling GitHub automatic updates and setting up MainActivity runs its start path; await
        // blocks until some activity start is recorded.
        store.enableGithubAutomaticUpdates(UpdateChannel.GITHUB.preferenceValue)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        await { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)

        // The same version installed, or a preference changed while downloading: nothing starts.
        assertNull(startUpdate(121L))
        // The during hook runs inside the download step and switches on fallback-only, so the
        // request is no longer current and the result is null.
        assertNull(startUpdate(120L) { store.setGithubUpdateFallbackOnly(true) })
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun webDavChannelDownloadsThePackageFromTheCloudDriveFolder() {
        // The DAV folder holds latest/BUILD_INFO.txt and a versioned folder with the package and
        // its .sha256 sidecar.
        DavServer { dav ->
            File(dav, "SunnyTV/latest").mkdirs()
            File(release, "BUILD_INFO.txt").copyTo(File(dav, "SunnyTV/latest/BUILD_INFO.txt"))
            File(dav, "SunnyTV/v1.2.1").mkdirs()
            File(dav, "SunnyTV/v1.2.1/SunnyTV-v1.2.1.apk").writeBytes(apk)
            // The digest is written as lowercase hex, two digits per byte, followed by two spaces
            // and the file name.
            val digest = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
            File(dav, "SunnyTV/v1.2.1/SunnyTV-v1.2.1.apk.sha256").writeText("$digest  SunnyTV-v1.2.1.apk\n")
        }.use { dav ->
            store.saveSources(listOf(SourceConfig("cd", SourceKind.CLOUDDRIVE, "云盘", dav.baseUrl, username = DavServer.USER, secret = DavServer.PASSWORD)))
            // MainActivity's start-up WebDAV path runs only with both switched on (and the channel shown).
            store.setWebDavUpdatesEnabled(true)
            store.setAutomaticUpdates(true)
            // download() returns a nullable file; here it must exist and match the release
            // package.
            assertArrayEquals(apk, runBlocking { ExperimentalUpdater(app).download() }!!.readBytes())
        }
    }
}

package io.github.dalranor.sunnytv.core.storage

import androidx.test.core.app.ApplicationProvider
import io.github.dalranor.sunnytv.core.model.AppSettings
import io.github.dalranor.sunnytv.core.model.EmbyProfile
import io.github.dalranor.sunnytv.core.model.SeriesSubtitleChoice
import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.core.model.SourceKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigStoreTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun sourcesSettingsAndChoicesComeBackInANewStore() {
        val sources = listOf(
            SourceConfig("a", SourceKind.EMBY, "家", "http://127.0.0.1:1/", "u1", "me", "token", EmbyProfile.JELLYFIN),
            SourceConfig("b", SourceKind.IPTV, "TV", "http://127.0.0.1:2/list.m3u"),
        )
        val settings = AppSettings(
            darkTheme = false,
            customThemeColor = 0xFF112233,
            glassOpacity = 0.4f,
            heroLibraryKeys = setOf("a:movies"),
            mediaAudioPreferences = mapOf("a:1" to "ja"),
        )
        ConfigStore(context).apply {
            saveSources(sources)
            saveSettings(settings)
            saveSeriesSubtitle("a", "series", SeriesSubtitleChoice("zh", "简体", "ass", true))
        }
        val reopened = ConfigStore(context)
        assertEquals(sources, reopened.sources())
        assertEquals(settings, reopened.settings())
        assertEquals(SeriesSubtitleChoice("zh", "简体", "ass", true), reopened.seriesSubtitle("a", "series"))
        assertEquals(reopened.deviceId, ConfigStore(context).deviceId)
    }

    @Test
    fun updatePreferenceChangesMoveTheRevision() {
        val store = ConfigStore(context)
        val before = store.githubUpdatePreferenceRevision()
        store.enableGithubAutomaticUpdates("github")
        assertEquals(true, store.githubAutomaticUpdates())
        assertEquals("github", store.automaticUpdateDownloadChannel())
        assertNotEquals(before, store.githubUpdatePreferenceRevision())
    }
}

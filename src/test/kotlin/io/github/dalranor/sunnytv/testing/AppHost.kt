package io.github.dalranor.sunnytv.testing

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import io.github.dalranor.sunnytv.MainActivity
import io.github.dalranor.sunnytv.SunnyApp
import io.github.dalranor.sunnytv.core.model.PlaybackRequest
import io.github.dalranor.sunnytv.feature.AppModel
import io.github.dalranor.sunnytv.feature.player.PlayerActivity
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf

/** The program's start, MainActivity as the launcher runs it, driven through Compose's test rule. */
class AppHost {
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * lifecycle keeps the first Application it saw in a static factory, which would hand each later
     * test's activity the model of an earlier test's Application; each test starts with none kept.
     */
    val rule: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .run { isAccessible = true; set(null, null) }
    }).around(compose)

    /** The activity's model, once it has read the stored sources. */
    fun model(): AppModel = ViewModelProvider(compose.activity)[AppModel::class.java].also { until { it.restoreSources } }

    /** Lets the app and the servers work until [done]. */
    fun until(done: () -> Boolean) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
        done()
    }

    fun untilShown(tag: String) = until { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /** The request of the player the app opened last, if it opened one. */
    fun played(): PlaybackRequest? =
        shadowOf(ApplicationProvider.getApplicationContext<SunnyApp>()).nextStartedActivity
            ?.getSerializableExtra(PlayerActivity.EXTRA_REQUEST) as? PlaybackRequest
}

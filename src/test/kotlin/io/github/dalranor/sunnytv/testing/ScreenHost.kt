package io.github.dalranor.sunnytv.testing

import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.test.core.app.ApplicationProvider
import io.github.dalranor.sunnytv.SunnyApp
import io.github.dalranor.sunnytv.feature.AppModel
import io.github.dalranor.sunnytv.feature.ui.LocalAppModel
import io.github.dalranor.sunnytv.feature.ui.LocalTouchFirst
import io.github.dalranor.sunnytv.feature.ui.SunnyTheme
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf

/**
 * Screens shown as MainActivity shows them (the model, a touch-first device so fields take text at
 * once, the theme), in a plain activity that the test registers with the package manager first.
 */
class ScreenHost {
    val compose = createAndroidComposeRule<ComponentActivity>()
    val rule: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<SunnyApp>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    /** A model started as the app starts it, with its stored sources read. */
    fun model(): AppModel = AppModel(ApplicationProvider.getApplicationContext()).also { model -> until { model.restoreSources } }

    fun show(model: AppModel, content: @Composable () -> Unit) = compose.setContent {
        CompositionLocalProvider(LocalAppModel provides model, LocalTouchFirst provides true) {
            SunnyTheme(model.settings, content)
        }
    }

    /** Lets the app and its servers work until [done]. */
    fun until(done: () -> Boolean) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
        done()
    }

    fun untilShown(tag: String) = until { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
}

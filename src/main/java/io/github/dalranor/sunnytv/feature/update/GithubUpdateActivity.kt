/*
 * Hosts the update screen in a Compose activity. It takes an activity-scoped AppModel, provides it
 * to the composition through LocalAppModel, and wraps GithubUpdateScreen in SunnyTheme, which is
 * driven by the model's settings.
 */
package io.github.dalranor.sunnytv.feature.update

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.CompositionLocalProvider
import io.github.dalranor.sunnytv.feature.AppModel
import io.github.dalranor.sunnytv.feature.ui.LocalAppModel
import io.github.dalranor.sunnytv.feature.ui.SunnyTheme

class GithubUpdateActivity : ComponentActivity() {
    private val model: AppModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Code inside this block can read this same model instance through LocalAppModel.
            CompositionLocalProvider(LocalAppModel provides model) {
                SunnyTheme(model.settings) { GithubUpdateScreen() }
            }
        }
    }
}

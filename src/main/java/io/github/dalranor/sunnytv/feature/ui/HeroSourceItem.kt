/*
 * Shows the home carousel source as a choice row whose label comes from the stored hero mode.
 * Clicking only writes "hero" into the shared chooser state, and the row attaches the supplied
 * focus requester.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import io.github.dalranor.sunnytv.feature.AppModel

class HeroSourceItem(
    private val model: AppModel,
    private val heroFocus: FocusRequester,
    private val chooser: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Item() {
        val heroMode = model.settings.heroMode
        // Any mode other than "resume" or "latest", including an unknown one, is labelled as
        // random recommendation.
        val value = if (heroMode == "resume") "继续观看" else if (heroMode == "latest") "最新入库" else "随机推荐"
        SettingChoiceRow("首页轮播", value, Modifier.focusRequester(heroFocus)) { chooser.value = "hero" }
    }
}

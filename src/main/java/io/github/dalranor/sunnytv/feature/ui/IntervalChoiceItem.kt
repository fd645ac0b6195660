/*
 * Shows the carousel auto-switch interval in seconds as a choice row; clicking writes "interval"
 * into the shared chooser state instead of changing the value here.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import io.github.dalranor.sunnytv.feature.AppModel

class IntervalChoiceItem(
    private val model: AppModel,
    private val chooser: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Item() {
        SettingChoiceRow("自动切换", "${model.settings.heroIntervalSeconds} 秒") { chooser.value = "interval" }
    }
}

/*
 * Renders the automatic-update switch and, only while it is on, a row for choosing the default
 * channel. Turning the switch off writes false to both the state and the store at once. Turning it
 * on only opens the channel dialog with editingChannel false and leaves automatic unchanged here.
 * The channel row opens the same dialog with editingChannel true, which lets the dialog's handler
 * tell a first enable apart from an edit. Both rows are disabled while busy.
 */
package io.github.dalranor.sunnytv.feature.update

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import io.github.dalranor.sunnytv.core.storage.ConfigStore
import io.github.dalranor.sunnytv.feature.ui.SettingsActionRow
import io.github.dalranor.sunnytv.feature.ui.SettingsDivider
import io.github.dalranor.sunnytv.feature.ui.SettingsSwitchRow

internal class GithubUpdatePanelSettingsGroup(
    private val store: ConfigStore,
    private val automatic: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val editingChannel: MutableState<Boolean>,
    private val channelDialog: MutableState<Boolean>,
    private val defaultChannel: MutableState<UpdateChannel?>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        val enabled = automatic.value
        SettingsSwitchRow(
            id = "update:github-auto",
            title = "自动更新",
            description = "发现新版后自动下载",
            checked = enabled,
            enabled = !busy.value,
            onClick = remember(store) {
                {
                    if (automatic.value) {
                        automatic.value = false
                        store.setGithubAutomaticUpdates(false)
                    } else {
                        // Turning it on first asks for the default channel.
                        editingChannel.value = false
                        channelDialog.value = true
                    }
                }
            },
        )
        if (automatic.value) {
            SettingsDivider()
            // A null channel shows a placeholder prompting the user to choose one.
            val channel = defaultChannel.value
            SettingsActionRow(
                id = "update:default-channel",
                title = "默认更新方式",
                value = channel?.displayName ?: "请选择",
                enabled = !busy.value,
                onClick = remember {
                    {
                        editingChannel.value = true
                        channelDialog.value = true
                    }
                },
            )
        }
    }
}

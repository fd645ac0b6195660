/*
 * Shows the update panel and, only while UpdateChannels.showWebDav holds, a group of two switches
 * backed by ConfigStore. Each switch flips its local state first and then stores the new value, so
 * the stored flag matches what the switch shows.
 */
package io.github.dalranor.sunnytv.feature.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import io.github.dalranor.sunnytv.core.storage.ConfigStore
import io.github.dalranor.sunnytv.feature.ui.SettingsDivider
import io.github.dalranor.sunnytv.feature.ui.SettingsGroup
import io.github.dalranor.sunnytv.feature.ui.SettingsSwitchRow

/**
 * The update entry of the settings screen: the update panel, and while the WebDAV channel is shown
 * (UpdateChannels.showWebDav) the two switches that MainActivity's start-up WebDAV update needs.
 */
@Composable
fun UpdateSettings() {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        GithubUpdatePanel()
        if (UpdateChannels.showWebDav) {
            val context = LocalContext.current
            // Remembered, so recomposition does not build a new store each time.
            val store = remember { ConfigStore(context) }
            // Both values are read only when this first enters composition. Changes made to the
            // store elsewhere reach these switches only after the composable leaves composition
            // and enters it again.
            var webDav by remember { mutableStateOf(store.webDavUpdatesEnabled()) }
            var automatic by remember { mutableStateOf(store.automaticUpdates()) }
            SettingsGroup {
                SettingsSwitchRow(
                    id = "update:webdav",
                    title = "WebDAV 更新",
                    description = "从 CloudDrive2 的 SunnyTV 文件夹获取更新",
                    checked = webDav,
                    onClick = {
                        webDav = !webDav
                        store.setWebDavUpdatesEnabled(webDav)
                    },
                )
                SettingsDivider()
                // Enabled only while WebDAV updates are on. Turning WebDAV off leaves this
                // switch's stored flag as it was.
                SettingsSwitchRow(
                    id = "update:webdav-automatic",
                    title = "启动时自动更新",
                    description = "启动时下载 WebDAV 中的新版本并打开安装",
                    checked = automatic,
                    enabled = webDav,
                    onClick = {
                        automatic = !automatic
                        store.setAutomaticUpdates(automatic)
                    },
                )
            }
        }
    }
}

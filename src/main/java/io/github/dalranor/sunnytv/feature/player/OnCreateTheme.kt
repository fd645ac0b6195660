/*
 * Shows the player content inside SunnyTheme, using the activity's settings with keepScreenOn
 * forced to true.
 */
package io.github.dalranor.sunnytv.feature.player

import androidx.compose.runtime.Composable

import io.github.dalranor.sunnytv.feature.ui.SunnyTheme

@Composable
fun PlayerActivity.OnCreateTheme() {
    SunnyTheme(
        settings.copy(keepScreenOn = true),
    ) { PlayerContent() }
}

/*
 * Lays out a fixed page around GithubUpdatePanel, which holds all the update state. This screen
 * remembers nothing of its own except its scroll position.
 */
package io.github.dalranor.sunnytv.feature.update

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.feature.ui.SunnyColors
import io.github.dalranor.sunnytv.feature.ui.SunnyText

/**
 * The update page of GithubUpdateActivity: a title above the update panel, on the theme's
 * background, scrolling when the panel is taller than the screen.
 */
@Composable
fun GithubUpdateScreen() {
    // The background comes before verticalScroll, so it fills the screen instead of scrolling with
    // the content. The padding comes after it, so the margins scroll along inside the content.
    Column(
        Modifier.fillMaxSize().background(SunnyColors.background).verticalScroll(rememberScrollState()).padding(horizontal = 48.dp, vertical = 36.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        SunnyText("软件升级", color = SunnyColors.text, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
        // The panel is never wider than 720 dp, however wide the screen is.
        Column(Modifier.widthIn(max = 720.dp)) { GithubUpdatePanel() }
    }
}

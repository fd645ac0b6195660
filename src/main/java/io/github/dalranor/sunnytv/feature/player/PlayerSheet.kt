package io.github.dalranor.sunnytv.feature.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.feature.ui.SunnyColors
import io.github.dalranor.sunnytv.feature.ui.SunnyText

/**
 * A panel of the player: a column at the right edge over the picture, titled [title]. Back or a
 * tap beside it calls [onClose]. The scrim and the column take taps but not focus, so the keys reach
 * the options; a move that would leave the column is cancelled, so focus stays with the options
 * while the panel is open.
 */
@Composable
fun PlayerSheet(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    BackHandler(onBack = onClose)
    val outside = remember { MutableInteractionSource() }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.35f))
            .focusProperties { canFocus = false }
            .clickable(interactionSource = outside, indication = null, onClick = onClose)
            .testTag("player:sheet"),
        contentAlignment = Alignment.CenterEnd,
    ) {
        Column(
            Modifier
                .fillMaxHeight()
                .widthIn(min = 320.dp, max = 440.dp)
                .background(SunnyColors.background.copy(alpha = 0.94f))
                .focusProperties { canFocus = false; onExit = { cancelFocusChange() } }
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            SunnyText(title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

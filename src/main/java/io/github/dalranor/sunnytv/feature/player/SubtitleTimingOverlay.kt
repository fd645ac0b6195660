/*
 * Shows a focusable popup at the top centre with six buttons that shift subtitle timing by fixed
 * millisecond steps, passing the chosen step to onAdjust, while a dismiss request calls onClose.
 * Each TimingButton keeps its own focus flag to colour its label, and only the -500 button asks
 * for focus after its first frame so that key input starts there. When enabled is false, clicks
 * are off and labels are dimmed.
 */
package io.github.dalranor.sunnytv.feature.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import io.github.dalranor.sunnytv.feature.ui.SunnyColors
import io.github.dalranor.sunnytv.feature.ui.SunnyText

@Composable
fun SubtitleTimingOverlay(progressMs: Long, enabled: Boolean, onAdjust: (Long) -> Unit, onClose: () -> Unit) {
    // Because the popup is focusable, it takes key events away from the screen behind it until it
    // is dismissed.
    Popup(
        alignment = Alignment.TopCenter,
        properties = PopupProperties(focusable = true),
        onDismissRequest = onClose,
    ) {
        // The row is capped at 620dp but fills narrower screens. Its description shows progressMs
        // in seconds, e.g. 1500 becomes 1.5.
        Row(
            modifier = Modifier
                .padding(8.dp)
                .widthIn(max = 620.dp)
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                .padding(6.dp)
                .testTag("subtitle-timing:overlay")
                .semantics { contentDescription = "字幕偏移 ${progressMs / 1000.0} 秒" },
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Backward steps come first, so the buttons read from the largest backward shift to
            // the largest forward shift.
            val values = listOf(-10000L, -3000L, -500L, 500L, 3000L, 10000L)
            values.forEach { ms ->
                val seconds = kotlin.math.abs(ms).let { if (it == 500L) "0.5" else if (it == 3000L) "3" else "10" }
                // Equal weights split the row width evenly across the six buttons. The tag keeps
                // the sign, e.g. "subtitle-timing:-3000".
                TimingButton(if (ms < 0) "←$seconds" else "$seconds→", "subtitle-timing:$ms", enabled, { onAdjust(ms) }, Modifier.weight(1f), ms == -500L)
            }
        }
    }
}

@Composable
private fun TimingButton(text: String, tag: String, enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier, requestInitialFocus: Boolean = false) {
    // This is updated by onFocusChanged and read only to choose the label colour.
    var focused by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val interaction = remember { MutableInteractionSource() }
    // The Unit key runs this once per button, when it enters composition.
    LaunchedEffect(Unit) {
        if (requestInitialFocus) {
            // Wait one frame so the focus target is attached before requesting focus
            withFrameNanos {}
            focusRequester.requestFocus()
        }
    }
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .focusRequester(focusRequester)
            .onFocusChanged { focused = it.isFocused }
            .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick)
            .testTag(tag)
            .semantics(mergeDescendants = false) { contentDescription = text }
            .padding(horizontal = 8.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        SunnyText(
            text,
            fontSize = 12.sp,
            color = (if (focused) SunnyColors.accent else Color.White).copy(alpha = if (enabled) 1f else 0.4f),
            maxLines = 1,
        )
    }
}

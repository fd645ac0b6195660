/*
 * Renders a settings panel whose slider picks the media badge size from the presentation scale
 * names. It saves on every drag change and again when the drag finishes. A hint row sits between
 * the smallest and largest names and changes with touch mode and with which control owns the
 * background preview adjustment.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.dalranor.sunnytv.core.model.Presentation

import kotlin.math.roundToInt

/**
 * The hint text compares this id with the active adjustment's controlId to tell whether this
 * slider owns the preview.
 */
const val MediaBadgeSizeControlId = "media-badge-size"

@Composable
fun MediaBadgeSizeControl() {
    val model = LocalAppModel.current
    val backgroundAdjust = LocalBackgroundAdjustment.current
    val sizeOptions = Presentation.uiScaleNames
    // Clamps the stored level, so a stored 9 with five names shows index 4 instead of failing the
    // lookup.
    val sizeIndex = model.settings.mediaBadgeSizeLevel.coerceIn(sizeOptions.indices)
    Column(
        modifier = Modifier.fillMaxWidth().sunnyPanel(18.dp).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Arguments: control id, test tag, title, value text, value, max value, step,
        // change and finish callbacks, enabled flag.
        SettingsAdjustmentSlider(
            MediaBadgeSizeControlId,
            "media-badges:size-slider",
            "媒体标签大小",
            sizeOptions[sizeIndex],
            sizeIndex.toFloat(),
            sizeOptions.lastIndex.toFloat(),
            1f,
            {
                // Rounds the slider value, so 2.6 stores level 3. The false argument is passed
                // only on live changes, not in the finish callback.
                model.saveSettings(
                    model.settings.copy(mediaBadgeSizeLevel = it.roundToInt()),
                    false
                )
            },
            { model.saveSettings(model.settings) },
            true
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            SunnyText(sizeOptions.first(), color = SunnyColors.secondary, fontSize = 11.sp)
            // Checked in order: touch mode wins, then this control owning the preview, then
            // another control owning it.
            SunnyText(
                text = if (LocalTouchFirst.current) "拖动实时预览" else if (backgroundAdjust?.controlId == MediaBadgeSizeControlId) "左右调节 · 返回退出预览" else if (backgroundAdjust != null) "确认预览 · 左右切换大小" else "左右切换大小",
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                color = SunnyColors.secondary,
                fontSize = 11.sp,
                textAlign = TextAlign.Center
            )
            SunnyText(sizeOptions.last(), color = SunnyColors.secondary, fontSize = 11.sp)
        }
    }
}

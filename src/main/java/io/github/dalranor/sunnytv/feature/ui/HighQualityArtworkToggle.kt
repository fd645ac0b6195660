/*
 * Shows a toggle row bound to settings.highQualityArtwork. Each click saves a copy of the settings
 * with that flag inverted.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import io.github.dalranor.sunnytv.feature.AppModel

@Composable
internal fun LazyItemScope.HighQualityArtworkToggle(model: AppModel) {
    ToggleRow(
        title = "高清图片",
        summary = "提高请求图片尺寸；不修改电视的系统分辨率",
        checked = model.settings.highQualityArtwork,
    ) { model.saveSettings(model.settings.copy(highQualityArtwork = !model.settings.highQualityArtwork)) }
}

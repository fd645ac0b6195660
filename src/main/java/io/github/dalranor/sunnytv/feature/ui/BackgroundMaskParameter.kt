/*
 * Lists the six background mask settings the UI can adjust and maps each one to its field in
 * AppSettings. value reads that field through BackgroundMaskPolicy.fraction, and update passes the
 * new value through the same function before it returns a copy with only that field replaced.
 * Reads and writes therefore go through one conversion.
 */
package io.github.dalranor.sunnytv.feature.ui

import io.github.dalranor.sunnytv.core.model.AppSettings
import io.github.dalranor.sunnytv.core.model.BackgroundMaskPolicy

/**
 * id is used in the slider tag and compared with the adjustment control id; width is true only for
 * the two feather-width entries.
 */
enum class BackgroundMaskParameter(
    val id: String,
    val title: String,
    val width: Boolean = false,
) {
    OVERALL("overall", "全局背景蒙版不透明度"),
    SETTINGS_OVERALL("settings-overall", "设置背景蒙版不透明度"),
    TOP_OPACITY("top-opacity", "顶部羽化不透明度"),
    TOP_WIDTH("top-width", "顶部羽化宽度", width = true),
    BOTTOM_OPACITY("bottom-opacity", "底部羽化不透明度"),
    BOTTOM_WIDTH("bottom-width", "底部羽化宽度", width = true);

    fun value(settings: AppSettings): Float = BackgroundMaskPolicy.fraction(
        when (this) {
            OVERALL -> settings.backgroundMaskOpacity
            SETTINGS_OVERALL -> settings.settingsBackgroundMaskOpacity
            TOP_OPACITY -> settings.backgroundTopOpacity
            TOP_WIDTH -> settings.backgroundTopWidth
            BOTTOM_OPACITY -> settings.backgroundBottomOpacity
            BOTTOM_WIDTH -> settings.backgroundBottomWidth
        },
    )

    /**
     * For example, TOP_WIDTH.update(s, 0.35f) returns s.copy(backgroundTopWidth =
     * fraction(0.35f)), and s itself is not modified.
     */
    fun update(settings: AppSettings, value: Float): AppSettings {
        val clamped = BackgroundMaskPolicy.fraction(value)
        return when (this) {
            OVERALL -> settings.copy(backgroundMaskOpacity = clamped)
            SETTINGS_OVERALL -> settings.copy(settingsBackgroundMaskOpacity = clamped)
            TOP_OPACITY -> settings.copy(backgroundTopOpacity = clamped)
            TOP_WIDTH -> settings.copy(backgroundTopWidth = clamped)
            BOTTOM_OPACITY -> settings.copy(backgroundBottomOpacity = clamped)
            BOTTOM_WIDTH -> settings.copy(backgroundBottomWidth = clamped)
        }
    }
}

package io.github.dalranor.sunnytv.core.model

/** Appearance settings groups that can be restored to their defaults one at a time. */
object AppearanceDefaults {
    /**
     * Ids key the restore actions, so they must stay distinct; labels match the appearance
     * sections.
     */
    val groups = listOf(
        "colors" to "颜色和质感",
        "ui" to "UI",
        "home" to "首页",
        "icons" to "图标主题",
        "text" to "文字和字幕",
    )
}

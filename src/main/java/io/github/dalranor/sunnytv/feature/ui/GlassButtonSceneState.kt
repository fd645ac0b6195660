/*
 * Holds a fixed fallback backdrop plus an observable artwork backdrop that stays null until
 * something assigns it.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 多个按钮共享同一次海报捕获。 */
class GlassButtonSceneState internal constructor(
    val fallback: GlassBackdrop,
) {
    var artwork: GlassBackdrop? by mutableStateOf(null)
}

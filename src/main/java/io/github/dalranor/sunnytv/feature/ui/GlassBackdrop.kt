/*
 * Bundles a GraphicsLayer with observable Compose state about its capture: layout coordinates,
 * readiness, a capture revision, and legacy and TV bookkeeping. Because updates is a conflated
 * channel, several signals sent before one receive collapse into a single wake-up.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import kotlinx.coroutines.channels.Channel

/** 玻璃效果的背景捕获源。 */
class GlassBackdrop(
    val layer: GraphicsLayer,
    internal val directContent: Boolean = false,
) {
    /**
     * neverEqualPolicy makes every assignment notify readers, even when the same coordinates
     * object is set again.
     */
    var coordinates: LayoutCoordinates? by mutableStateOf(null, neverEqualPolicy())
    var ready: Boolean by mutableStateOf(false)
    // 每次底层内容记录完成后推进。
    internal var captureRevision: Int by mutableIntStateOf(0)
        private set
    internal var captureCount = 0
        private set
    /**
     * Increments the plain counter, then copies it into the observable revision, so each recording
     * yields a new value.
     */
    internal fun contentRecorded() { captureRevision = ++captureCount }
    // 重建触发器：legacy 捕获等待这个信号。
    internal val updates = Channel<Unit>(Channel.CONFLATED)
    internal var legacyLayer: GraphicsLayer? = null
    // legacy 路径的帧像素状态。
    internal var legacyFrame: LegacyGlassFrame? by mutableStateOf(null)
    // TV 分帧：是否应当暂停主动抓取。
    internal var tvCapturePaused: Boolean by mutableStateOf(false)
    // TV 导出使用的 GraphicsLayer 引用计数。
    internal var tvExports = 0
    internal var tvConsumers: Int = 0
}

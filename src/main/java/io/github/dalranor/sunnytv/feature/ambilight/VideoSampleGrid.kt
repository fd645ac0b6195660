/*
 * Both grids keep a 16:9 shape, and the fine grid has 25 times the cells.
 */
package io.github.dalranor.sunnytv.feature.ambilight

internal object VideoSampleGrid {
    // 粗采样网格。
    const val WIDTH = 32
    const val HEIGHT = 18

    // 精细采样网格，各边为粗网格的5倍。
    const val FINE_WIDTH = WIDTH * 5
    const val FINE_HEIGHT = HEIGHT * 5
}

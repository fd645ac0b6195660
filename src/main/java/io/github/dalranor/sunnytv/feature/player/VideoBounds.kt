package io.github.dalranor.sunnytv.feature.player

/** Size and offset of the visible picture. */
data class VideoBounds(val width: Int, val height: Int, val x: Float, val y: Float)

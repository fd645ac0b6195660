package io.github.dalranor.sunnytv.feature.player

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class VideoGeometryTest {
    @Test
    fun findsTheBlackBarsAndFramesThePictureInsideThem() {
        // A 16×9 frame with black rows above and below a lit band of rows 2..6.
        val pixels = IntArray(16 * 9) { if (it / 16 in 2..6) 0x808080 else 0x050505 }
        val area = VideoGeometry.picture(pixels, 16, 9)
        assertEquals(PictureArea(0f, 2f / 9, 1f, 7f / 9), area)
        assertEquals(PictureArea(), VideoGeometry.picture(IntArray(16 * 9), 16, 9))

        // Fitting shows the whole 16:9 picture. Film framing fills the screen's height with the
        // band (3.2:1), so the sides beyond the screen's 16:9 are cut: 1920 of 3456 show.
        assertEquals(VideoBounds(1920, 1080, 0f, 0f), VideoGeometry.bounds(1920, 1080, 16f / 9))
        val film = VideoGeometry.bounds(1920, 1080, 16f / 9, filmFrame = true, area = area)
        val side = (1 - 1920f / 3456) / 2
        assertArrayEquals(floatArrayOf(side, area.top, 1 - side, area.bottom), VideoGeometry.visibleFraction(1920, 1080, film), 0.01f)
    }
}

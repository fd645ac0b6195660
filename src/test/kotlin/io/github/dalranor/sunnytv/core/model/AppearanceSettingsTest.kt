package io.github.dalranor.sunnytv.core.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AppearanceSettingsTest {

    @Test
    fun defaultsAsThePoliciesReadThem() {
        val defaults = AppSettings()
        // Legacy televisions drop to the clear material, newer ones keep the default; both fade.
        val legacy = DeviceAppearanceDefaults.profile(television = true, sdk = 30)
        assertEquals("clear", legacy.appearanceMaterial)
        assertEquals("fade", legacy.carouselTransition)
        assertEquals(defaults.appearanceMaterial, DeviceAppearanceDefaults.profile(true, 34).appearanceMaterial)
        assertEquals(AppearancePolicy.material(defaults.appearanceMaterial), defaults.appearanceMaterial)

        assertEquals(PageTransitionPolicy.FADE, PageTransitionPolicy.effective(defaults))
        assertEquals(PageTransitionPolicy.OFF, PageTransitionPolicy.effective(defaults.copy(animationSpeed = 0f)))
        assertEquals(0.76f, BackgroundMaskPolicy.alphaAt(0.5f, defaults), 0.02f)
        assertEquals(0.6f, GlassOpacityPolicy.effective(defaults.glassOpacity, "frosted"))
    }

    @Test
    fun themeColorsResolveThroughThePolicy() {
        assertEquals("celadon", AppearancePolicy.color(AppSettings().appearanceColor).id)
        assertEquals("amber", AppearancePolicy.color("honey").id)
        assertEquals("blue", AppearancePolicy.color("", legacyIndex = 3).id)
        val custom = AppearancePolicy.color("custom", custom = 0xFF204080)
        assertEquals(0xFF204080, custom.light)
        // The dark tone keeps the hue but is lighter.
        assertEquals(MonoColor.toHsv(0xFF204080)[0], MonoColor.toHsv(custom.dark)[0], 1f)
        assertTrue(MonoColor.luminance(custom.dark) > MonoColor.luminance(custom.light))
    }

    @Test
    fun monoColorParsesAndRoundTripsHsv() {
        assertEquals(0xFF376BD8, MonoColor.parseHex("#376bd8"))
        assertNull(MonoColor.parseHex("#376BD"))
        assertNull(MonoColor.parseHex("#37G6D8"))
        for (color in listOf(0xFF376BD8, 0xFFC34278, 0xFF8FA06A, 0xFF000000, 0xFFFFFFFF)) {
            val hsv = MonoColor.toHsv(color)
            assertEquals(MonoColor.hex(color), MonoColor.hex(MonoColor.hsv(hsv[0], hsv[1], hsv[2])))
        }
        assertEquals("#FF0000", MonoColor.hex(MonoColor.hsv(360f, 1f, 1f)))
    }

    @Test
    fun shelfWindowKeepsTheWideCardInView() {
        // 1000 wide, focused card 293, others 110 with 8 gaps: the wide card fits up to slot 5.
        val last = ShelfWindow.lastWideSlot(1000f, 293f, 110f, 8f)
        assertEquals(5, last)
        assertEquals(0, ShelfWindow.startFor(5, 0, last))
        assertEquals(3, ShelfWindow.startFor(8, 0, last))
        assertEquals(2, ShelfWindow.startFor(2, 3, last))
        assertEquals(0f, ShelfWindow.revealAllOffset(3, 110f, 293f, 8f, 108f, 1000f))
        assertEquals(117f, ShelfWindow.revealAllOffset(7, 110f, 293f, 8f, 108f, 1000f))
    }

    @Test
    fun carouselStepsWrapAndSubtitleLanguagesMatch() {
        assertEquals(4, Presentation.next(0, -1, 5, true))
        assertEquals(0, Presentation.next(0, -1, 5, false))
        assertEquals(true, Presentation.languageMatches("zh-Hans", "chi", "简体中文"))
        assertEquals(false, Presentation.languageMatches("zh-Hans", "zh-TW", ""))
        assertEquals(true, Presentation.languageMatches("zh", "zh-TW", ""))
        assertEquals(true, Presentation.languageMatches("en", "eng", ""))
    }
}

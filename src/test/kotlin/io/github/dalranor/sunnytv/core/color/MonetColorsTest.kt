package io.github.dalranor.sunnytv.core.color

import com.materialkolor.dynamiccolor.ColorSpec
import com.materialkolor.hct.Hct
import io.github.dalranor.sunnytv.core.model.MonetPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MonetColorsTest {

    @Test
    fun buildsASchemeFromTheSeedForEveryStyle() {
        val seed = 0xFF376BD8L
        val light = MonetColors.scheme(seed, false, "tonal_spot", ColorSpec.SpecVersion.SPEC_2021)
        val dark = MonetColors.scheme(seed, true, "tonal_spot", ColorSpec.SpecVersion.SPEC_2021)
        // The primary follows the seed's hue and is lighter in the dark theme.
        assertEquals(Hct.fromInt(seed.toInt()).hue, Hct.fromInt(light.primary).hue, 25.0)
        assertTrue(Hct.fromInt(dark.primary).tone > Hct.fromInt(light.primary).tone)
        // Unknown styles fall back to tonal spot.
        assertEquals(light.primary, MonetColors.scheme(seed, false, "unknown", ColorSpec.SpecVersion.SPEC_2021).primary)
        for (spec in ColorSpec.SpecVersion.entries) {
            val primaries = MonetPolicy.styles.map { (style, _) -> MonetColors.scheme(seed, false, style, spec).primary }
            assertNotEquals(primaries[0], primaries[MonetPolicy.styles.indexOfFirst { it.first == "monochrome" }])
        }
    }
}

package io.github.dalranor.sunnytv.core.color

import com.materialkolor.dynamiccolor.ColorSpec
import com.materialkolor.hct.Hct
import com.materialkolor.scheme.DynamicScheme
import com.materialkolor.scheme.SchemeContent
import com.materialkolor.scheme.SchemeExpressive
import com.materialkolor.scheme.SchemeFidelity
import com.materialkolor.scheme.SchemeFruitSalad
import com.materialkolor.scheme.SchemeMonochrome
import com.materialkolor.scheme.SchemeNeutral
import com.materialkolor.scheme.SchemeRainbow
import com.materialkolor.scheme.SchemeTonalSpot
import com.materialkolor.scheme.SchemeVibrant
import io.github.dalranor.sunnytv.core.model.MonetPolicy

/** Material dynamic colour schemes built from one seed colour, as the system Monet does. */
object MonetColors {
    /**
     * The scheme for an ARGB seed in one of MonetPolicy.styles (unknown styles use tonal spot), at
     * standard contrast. Colours such as primary come back as ARGB Ints.
     */
    fun scheme(
        seed: Long,
        dark: Boolean,
        style: String,
        spec: ColorSpec.SpecVersion = ColorSpec.SpecVersion.SPEC_2021,
    ): DynamicScheme {
        val source = Hct.fromInt(seed.toInt())
        return when (MonetPolicy.style(style)) {
            "neutral" -> SchemeNeutral(source, dark, 0.0, spec)
            "vibrant" -> SchemeVibrant(source, dark, 0.0, spec)
            "expressive" -> SchemeExpressive(source, dark, 0.0, spec)
            "monochrome" -> SchemeMonochrome(source, dark, 0.0, spec)
            "fidelity" -> SchemeFidelity(source, dark, 0.0, spec)
            "content" -> SchemeContent(source, dark, 0.0, spec)
            "rainbow" -> SchemeRainbow(source, dark, 0.0, spec)
            "fruit_salad" -> SchemeFruitSalad(source, dark, 0.0, spec)
            else -> SchemeTonalSpot(source, dark, 0.0, spec)
        }
    }
}

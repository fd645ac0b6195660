package io.github.dalranor.sunnytv.feature.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import io.github.dalranor.sunnytv.core.model.AppSettings
import io.github.dalranor.sunnytv.core.model.AppearanceColors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SunnyThemeTest {
    private fun compose(content: @Composable () -> Unit) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun contrast(a: Color, b: Color): Float =
        (maxOf(a.luminance(), b.luminance()) + .05f) / (minOf(a.luminance(), b.luminance()) + .05f)

    @Test
    fun themeFollowsTheDarkSettingWithReadableTextAndTheThemeColour() {
        val seen = mutableMapOf<Boolean, Triple<Color, Color, Color>>()
        compose {
            for (dark in listOf(true, false)) {
                SunnyTheme(AppSettings(darkTheme = dark, appearanceColor = "rose")) {
                    seen[dark] = Triple(SunnyColors.background, SunnyColors.text, SunnyColors.accent)
                }
            }
        }
        val rose = AppearanceColors.find("rose")!!
        val (darkBackground, darkText, darkAccent) = seen.getValue(true)
        val (lightBackground, lightText, lightAccent) = seen.getValue(false)
        assertTrue(darkBackground.luminance() < .05f && lightBackground.luminance() > .8f)
        assertTrue(contrast(darkText, darkBackground) > 7f && contrast(lightText, lightBackground) > 7f)
        assertEquals(Color(rose.dark), darkAccent)
        assertEquals(Color(rose.light), lightAccent)
    }

    @Test
    fun scaledUiScalesLayoutByTheUiLevelAndTextByTheFontLevel() {
        lateinit var base: Density
        lateinit var scaled: Density
        var compact = false
        compose {
            base = LocalDensity.current
            ScaledUi(AppSettings(uiScaleLevel = 4, fontScaleLevel = 0)) {
                scaled = LocalDensity.current
                compact = LocalCompact.current
            }
        }
        assertEquals(base.density * 1.2f, scaled.density, 1e-4f)
        assertEquals(base.fontScale * .85f, scaled.fontScale, 1e-4f)
        // Robolectric's default screen is a 320dp-wide phone: compact at any scale.
        assertTrue(compact)
    }
}

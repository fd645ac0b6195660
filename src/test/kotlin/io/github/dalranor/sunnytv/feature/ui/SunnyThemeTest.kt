package io.github.dalranor.sunnytv.feature.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import io.github.dalranor.sunnytv.core.model.AppSettings
import io.github.dalranor.sunnytv.core.model.AppearanceColors
import io.github.dalranor.sunnytv.core.model.IconThemePolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class SunnyThemeTest {
    private fun compose(content: @Composable () -> Unit) =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply {
            setContent(content = content)
            shadowOf(Looper.getMainLooper()).idle()
        }

    private fun contrast(a: Color, b: Color): Float =
        (maxOf(a.luminance(), b.luminance()) + .05f) / (minOf(a.luminance(), b.luminance()) + .05f)

    @Test
    fun themeFollowsTheDarkSettingWithReadableTextAndTheThemeColour() {
        val seen = mutableMapOf<Boolean, Triple<Color, Color, Color>>()
        val contentColors = mutableListOf<Color>()
        compose {
            for (dark in listOf(true, false)) {
                SunnyTheme(AppSettings(darkTheme = dark, appearanceColor = "rose")) {
                    seen[dark] = Triple(SunnyColors.background, SunnyColors.text, SunnyColors.accent)
                    // material3's texts (the UI size tiles) take this colour.
                    contentColors += LocalContentColor.current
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
        assertEquals(listOf(darkText, lightText), contentColors)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun eachIconThemeDrawsTheIconsItsOwnWay() {
        val drawn = IconThemePolicy.all.map { theme ->
            val view = compose {
                SunnyTheme(AppSettings(iconTheme = theme.id)) { LineIcon("check", Color.White, Modifier.size(96.dp)) }
            }.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            IntArray(view.width * view.height).also { bitmap.getPixels(it, 0, view.width, 0, 0, view.width, view.height) }.toList()
        }
        assertEquals(4, drawn.toSet().size)
    }

    @Test
    fun backgroundMaskTakesTheMonetBackgroundOnlyWhenSetToFollowIt() {
        val seen = mutableListOf<Pair<Color, Color>>()
        compose {
            for (follows in listOf(true, false)) {
                SunnyTheme(AppSettings(monetEnabled = true, backgroundMaskFollowsMonet = follows)) {
                    seen += backgroundMaskColor() to SunnyColors.background
                }
            }
        }
        val (following, plain) = seen
        assertEquals(following.second, following.first)
        assertNotEquals(Color.Black, following.first)
        assertEquals(Color.Black, plain.first)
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

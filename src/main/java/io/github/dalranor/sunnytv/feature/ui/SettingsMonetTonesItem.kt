/*
 * Shows a hint about where Monet colors come from, followed by a strip of palette swatches, in one
 * settings row. The hint depends on the saved monetSource, on whether the system supplies dynamic
 * color, and on whether the banner has produced a seed color. A glass-material note is appended
 * after that. The swatches read LocalSunnyPalette, so they repaint whenever the provided palette
 * changes.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.dalranor.sunnytv.feature.AppModel

internal class SettingsMonetTonesItem(
    private val model: AppModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        androidx.compose.foundation.layout.Column(
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
        ) {
            val monet = LocalSystemMonet.current
            // "system" depends on monet.available, with a soft purple fallback when it is false.
            // "banner" follows the banner poster. Any other value, including an unrecognized
            // string, is described as a single or custom color.
            val hintText = when (model.settings.monetSource) {
                "system" -> if (monet.available) "跟随设备的系统动态色；更换系统配色后自动更新。"
                else "设备未提供系统动态色，使用柔和紫色回退；也可改用当前主题色。"

                "banner" -> {
                    // Read only in the banner branch. A null provider value and a null seed both
                    // add the note that the theme color applies until a color is extracted.
                    val banner = LocalBannerMonet.current
                    "跟随当前 Banner 背景海报实时取色。" + when {
                        banner?.seed == null -> " 海报载入前或取色不可用时，使用当前主题色。"
                        else -> ""
                    }
                }

                else -> "使用上方选中的单色或自定义颜色生成整套色阶。"
            } + if (model.settings.appearanceMaterial == "glass") {
                " 液态玻璃未聚焦文字随深浅模式切换，聚焦沿用当前取色的强调色。"
            } else {
                ""
            }
            // For the glass material the hint ends by noting that unfocused text follows light or
            // dark mode, while focused text keeps the extracted accent.
            SunnyText(hintText, color = SunnyColors.secondary, fontSize = 12.sp)
            val palette = LocalSunnyPalette.current
            // The test tag lets UI tests locate the swatch strip.
            androidx.compose.foundation.layout.Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(28.dp)
                    .testTag("monet:tones"),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each of the five tones gets weight 1f, so they share the width left after four 5
                // dp gaps equally and fill the 28 dp height.
                listOf(
                    palette.accent,
                    palette.accent2,
                    palette.accent3,
                    palette.surface,
                    palette.raised,
                ).forEach { tone ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .background(tone, sunnyShape(8.dp)),
                    )
                }
            }
        }
    }
}

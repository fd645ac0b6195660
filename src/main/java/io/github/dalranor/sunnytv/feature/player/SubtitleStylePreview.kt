/*
 * Shows a live preview of the subtitle style chosen in the app settings, drawn over a gradient
 * backdrop. A media3 SubtitleView is hosted through AndroidView, given one fixed sample cue, and
 * styled by applySubtitleAppearance with the theme's text and accent colors and the loaded
 * typeface. The typeface loads on the IO dispatcher, so the preview first draws with a null
 * typeface and restyles once loading finishes.
 */
package io.github.dalranor.sunnytv.feature.player

import android.graphics.Typeface
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.text.Cue
import androidx.media3.ui.SubtitleView
import io.github.dalranor.sunnytv.core.model.AppSettings
import io.github.dalranor.sunnytv.feature.ui.SunnyColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun SubtitleStylePreview(
    settings: AppSettings,
    dark: Boolean,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    // Theme colors become packed ARGB ints here because the styling call works on the Android
    // View, not on Compose colors.
    val textArgb = SunnyColors.text.toArgb()
    val accentArgb = SunnyColors.accent.toArgb()
    // The typeface may read font files, so it is loaded off the main thread.
    val tf by produceState<Typeface?>(initialValue = null, settings.subtitleFontChoice, settings.customFontFile) {
        // The keys are the font choice and the custom font file, so changing either one restarts
        // the load. Other settings changes do not reload the font.
        value = withContext(Dispatchers.IO) {
            subtitleTypeface(ctx, settings)
        }
    }
    val sample =
        Brush.verticalGradient(
            colors =
                if (dark) {
                    // The dark backdrop runs from a slate top to near-black at the bottom, where
                    // the cue sits.
                    listOf(
                        androidx.compose.ui.graphics.Color(0xFF2A3A46),
                        androidx.compose.ui.graphics.Color(0xFF10161B),
                        androidx.compose.ui.graphics.Color(0xFF05080A),
                    )
                } else {
                    listOf(
                        androidx.compose.ui.graphics.Color(0xFFF7F9FA),
                        androidx.compose.ui.graphics.Color(0xFFE6EBEF),
                        androidx.compose.ui.graphics.Color(0xFFD5DCE2),
                    )
                },
        )
    Box(
        modifier = modifier.background(sample),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The factory builds the view only once. The update block runs again on each
        // recomposition, so new settings or a newly loaded typeface restyle the same view.
        AndroidView(
            factory = { viewContext -> SubtitleView(viewContext) },
            modifier = Modifier.fillMaxSize(),
            update = { view ->
                view.setCues(listOf(Cue.Builder().setText("让好内容回到大屏 · Subtitle Aa 123").build()))
                applySubtitleAppearance(view, settings, textArgb, accentArgb, tf)
            },
        )
    }
}

/*
 * Shows a focusable panel in which D-pad keys edit a hue and a saturation held in caller-owned
 * MutableFloatState, while a canvas draws a hue-by-white gradient with a ring marking the current
 * pick. Center or Enter turns the pair, at full brightness, into a 24-bit RGB int passed to
 * onSave. The swatch and hex label show the rgb parameter rather than the local state, so they
 * change only when the caller recomputes it. Focus is requested once after composition so key
 * events reach the panel.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LightPaletteContent(
    onSave: (Int) -> Unit,
    requester: FocusRequester,
    hue: MutableFloatState,
    saturation: MutableFloatState,
    rgb: Int
) {
    Column(
        Modifier
            .padding(16.dp)
            .widthIn(max = 740.dp)
            .fillMaxWidth()
            .choicePanel(18.dp)
            .verticalScroll(rememberScrollState())
            .padding(if (LocalCompact.current) 18.dp else 28.dp)
            .testTag("lights:palette-dialog")
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Unhandled keys return false and propagate to other handlers.
                when (event.key) {
                    // Adding 345 rather than subtracting 15 keeps the value non-negative before
                    // the modulo: 0 becomes 345, where -15f % 360f would stay -15.
                    Key.DirectionLeft -> { hue.floatValue = (hue.floatValue + 345f) % 360f; true }
                    Key.DirectionRight -> { hue.floatValue = (hue.floatValue + 15f) % 360f; true }
                    // Saturation is clamped to [0, 1]; for example 0.98 + 0.05 = 1.03 becomes 1.
                    Key.DirectionUp -> { saturation.floatValue = (saturation.floatValue + .05f).coerceIn(0f, 1f); true }
                    Key.DirectionDown -> { saturation.floatValue = (saturation.floatValue - .05f).coerceIn(0f, 1f); true }
                    Key.DirectionCenter, Key.Enter -> {
                        // HSVToColor returns ARGB with alpha 0xFF, and the mask drops the alpha,
                        // so hue 0 at saturation 1 yields 0xFF0000.
                        onSave(
                            android.graphics.Color.HSVToColor(
                                floatArrayOf(hue.floatValue, saturation.floatValue, 1f)
                            ) and 0xFFFFFF
                        )
                        true
                    }
                    else -> false
                }
            }
            .focusRequester(requester)
            .focusable(),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        SunnyText("\u56fa\u5b9a\u8272\u8272\u677f", fontSize = 25.sp, color = SunnyColors.text)
        Canvas(Modifier.fillMaxWidth().height(230.dp)) {
            drawRect(Brush.horizontalGradient(listOf(Color.Red, Color.Yellow, Color.Green, Color.Cyan, Color.Blue, Color.Magenta, Color.Red)))
            // White fades to transparent from top to bottom, so the top row looks unsaturated,
            // matching saturation 0 at y = 0.
            drawRect(Brush.verticalGradient(listOf(Color.White, Color.Transparent)))
            // Marker: hue along the width, saturation along the height
            val then = hue.floatValue / 360f * size.width
            // Saturation 0.5 puts the marker halfway down, and hue 180 puts it at mid-width.
            val finish = saturation.floatValue * size.height
            // A thick black stroke under a thin white one keeps the ring visible over any color.
            drawCircle(Color.Black, radius = 10.dp.toPx(), center = Offset(then, finish), style = Stroke(4.dp.toPx()))
            drawCircle(Color.White, radius = 10.dp.toPx(), center = Offset(then, finish), style = Stroke(2.dp.toPx()))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // ORing with -0x1000000 restores full alpha, which rgb does not carry.
            Box(Modifier.size(32.dp).background(Color(rgb or -0x1000000), sunnyShape(6.dp)))
            // Pads to six uppercase hex digits, so 255 shows as #0000FF.
            SunnyText("#%06X".format(rgb), color = SunnyColors.accent, fontSize = 22.sp)
        }
        SunnyText("\u2190 / \u2192 \u9009\u62e9\u989c\u8272 \u00b7 \u2191 / \u2193 \u8c03\u6574\u9971\u548c\u5ea6\n\u786e\u8ba4\u952e\u4fdd\u5b58 \u00b7 \u8fd4\u56de\u952e\u53d6\u6d88 \u00b7 \u706f\u5e26\u5b9e\u65f6\u9884\u89c8", fontSize = 16.sp, color = SunnyColors.secondary)
    }
    // Keyed on Unit, so it runs once on entering composition, not on each recomposition.
    LaunchedEffect(Unit) { requester.requestFocus() }
}

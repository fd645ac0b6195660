/*
 * Lays out a row of accordion slots whose widths grow from narrow to wide with each slot's weight,
 * separated by gap. Each child is measured at a fixed size and placed at the top inset, shifted
 * right by inset and left by the summed scroll offsets. The row reflows as the Animatable weights
 * and offsets animate, because their values are read during measure and placement.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

internal class TvAccordionSlotsMeasurePolicy(
    private val layoutDensity: Density,
    private val slots: Int,
    private val height: Dp,
    private val gap: Dp,
    private val inset: Dp,
    private val topInset: Dp,
    private val narrow: Dp,
    private val wide: Dp,
    private val weights: List<Animatable<Float, AnimationVector1D>>,
    private val allWidth: Dp,
    private val offset: Animatable<Float, AnimationVector1D>,
    private val returnOffset: Animatable<Float, AnimationVector1D>,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val heightPx = with(layoutDensity) { height.roundToPx() }
        val gapPx = with(layoutDensity) { gap.roundToPx() }
        val insetPx = with(layoutDensity) { inset.roundToPx() }
        val topInsetPx = with(layoutDensity) { topInset.roundToPx() }
        // Start offset of each slot; a slot grows from narrow to wide by its weight.
        val starts = FloatArray(slots + 1)
        // Narrow and extra widths stay unrounded so starts keep their fractions. For example,
        // narrow 100px, wide 300px, weight 0.5 and gap 16px give a 200px slot, and the next start
        // lies 216px further on.
        val narrowPx = with(layoutDensity) { narrow.toPx() }
        val extraPx = with(layoutDensity) { (wide - narrow).toPx() }
        for (index in 0 until slots) {
            starts[index + 1] = starts[index] + (weights[index].value.coerceIn(0f, 1f) * extraPx + narrowPx) + gapPx
        }
        val placeables = measurables.mapIndexed { index, measurable ->
            val width = if (index < slots) {
                (starts[index + 1].roundToInt() - starts[index].roundToInt() - gapPx).coerceAtLeast(1)
            } else {
                // A child past the slot count takes allWidth; the one at index slots is placed at
                // starts[slots], just after the last slot's gap.
                with(layoutDensity) { allWidth.roundToPx() }
            }
            measurable.measure(Constraints.fixed(width, heightPx))
        }
        return layout(constraints.maxWidth, constraints.maxHeight) {
            // Offsets are in dp. Reading them only in the placement block lets offset changes redo
            // placement without remeasuring.
            val scrollOffset = with(layoutDensity) { (offset.value + returnOffset.value).dp.roundToPx() }
            placeables.forEachIndexed { index, placeable ->
                placeable.placeRelative(starts[index].roundToInt() + insetPx - scrollOffset, topInsetPx)
            }
        }
    }
}

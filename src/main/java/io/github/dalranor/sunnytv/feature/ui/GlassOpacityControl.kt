/*
 * Provides a Canvas-drawn value slider for settings screens, and a glass-opacity panel built on
 * it. SettingsValueSlider turns D-pad keys, taps, drags and accessibility setProgress requests
 * into onChange values, aligns them to the step grid through sliderSnap and sliderTouchValue, and
 * calls onCommit when an adjustment is finished. GlassOpacityControl reads the app model's
 * settings, shows the effective opacity and writes each change back through saveSettings. It also
 * adds a GlassOpacityPreview scene when enabled. The slider holds no value of its own, so callers
 * must pass the updated opacity back in, because drawing and key steps both start from the value
 * passed.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.dalranor.sunnytv.core.model.AppearancePolicy
import io.github.dalranor.sunnytv.core.model.GlassOpacityPolicy

import kotlin.math.roundToInt

@Composable
fun GlassOpacitySlider(
    opacity: Float,
    enabled: Boolean,
    touchFirst: Boolean,
    onChange: (Float) -> Unit,
    onCommit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Fixes the range to 0..1 with 0.1 steps, so each key press moves by ten percent. D-pad
    // handling is on only when touch is not the primary input, and wrapValue and snapTouch keep
    // their false defaults.
    SettingsValueSlider(
        opacity = opacity,
        enabled = enabled,
        touchFirst = touchFirst,
        min = 0f,
        max = 1f,
        step = 0.1f,
        tag = "glass:opacity-slider",
        label = "玻璃不透明度",
        valueLabel = "${GlassOpacityPolicy.percent(opacity)}%",
        onChange = onChange,
        onCommit = onCommit,
        modifier = modifier,
        keyboardNav = !touchFirst,
    )
}

@Composable
internal fun SettingsValueSlider(
    opacity: Float,
    enabled: Boolean,
    touchFirst: Boolean,
    min: Float,
    max: Float,
    step: Float,
    tag: String,
    label: String,
    valueLabel: String,
    onChange: (Float) -> Unit,
    onCommit: () -> Unit,
    modifier: Modifier = Modifier,
    keyboardNav: Boolean = false,
    wrapValue: Boolean = false,
    onPressStart: () -> Unit = {},
    onPressEnd: () -> Unit = {},
    snapTouch: Boolean = false,
) {
    // focused only drives the focus border. dragging records whether a drag is open, so that the
    // closing onCommit/onPressEnd pair runs once.
    val focused = remember { mutableStateOf(false) }
    val dragging = remember { mutableStateOf(false) }
    // The pointerInput blocks restart only when enabled or snapTouch changes, so their coroutines
    // would otherwise keep the first callbacks and opacity. Reading through these states gives
    // them the current ones.
    val latestOnChange by rememberUpdatedState(onChange)
    val latestOnCommit by rememberUpdatedState(onCommit)
    val latestOpacity by rememberUpdatedState(opacity)
    val latestOnPressStart by rememberUpdatedState(onPressStart)
    val latestOnPressEnd by rememberUpdatedState(onPressEnd)
    val accent = SunnyColors.accent
    val track = SunnyColors.secondary.copy(alpha = if (enabled) 0.24f else 0.12f)
    val color = SunnyColors.text
    val shape = sunnyShape(12.dp)
    // 非触摸优先或触摸吸附时显示刻度
    val steps = ((max - min) / step).roundToInt()
    // For 0..1 with step 0.1, steps is 10, which gives 11 tick positions from 0 to 10.
    val showTicks = !touchFirst || snapTouch
    // If the slider leaves composition mid-drag, onDragEnd never runs, so the commit and press-end
    // that close the drag are issued here instead.
    DisposableEffect(Unit) {
        onDispose {
            if (dragging.value) {
                latestOnCommit()
                latestOnPressEnd()
            }
        }
    }
    // When the border is not shown, it keeps a zero width and a transparent colour rather than
    // being removed from the chain.
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp)
            .testTag(tag)
            .border(
                if (focused.value && !touchFirst) 2.dp else 0.dp,
                if (focused.value && !touchFirst) accent else track.copy(alpha = 0f),
                shape,
            )
            .onFocusChanged { focused.value = it.isFocused }
            .onPreviewKeyEvent { event ->
                if (!enabled) return@onPreviewKeyEvent false
                // Only KeyDown is handled, so each press and each key repeat moves one step, and
                // the matching KeyUp passes through.
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Without keyboardNav, every key is left unconsumed, so touch-first screens keep
                // default focus behaviour.
                if (!keyboardNav) return@onPreviewKeyEvent false
                // Left/Right each move one step, snap and commit at once. At 0.3, Left gives about
                // 0.1999999, which is 1.999999 steps, rounds to 2 and yields 0.2. At 0, Left gives
                // -0.1, which clamps back to 0.
                when (event.key) {
                    Key.DirectionLeft -> {
                        latestOnPressStart()
                        latestOnChange(sliderSnap(min, step, max, latestOpacity - step))
                        latestOnCommit()
                        true
                    }

                    Key.DirectionRight -> {
                        latestOnPressStart()
                        latestOnChange(sliderSnap(min, step, max, latestOpacity + step))
                        latestOnCommit()
                        true
                    }

                    // Up/Down change the value only when wrapValue is set. Otherwise they return
                    // false, so the event is free to move focus to the neighbouring setting.
                    Key.DirectionUp -> if (wrapValue) {
                        latestOnPressStart()
                        latestOnChange(sliderSnap(min, step, max, latestOpacity + step))
                        latestOnCommit()
                        true
                    } else {
                        false
                    }

                    Key.DirectionDown -> if (wrapValue) {
                        latestOnPressStart()
                        latestOnChange(sliderSnap(min, step, max, latestOpacity - step))
                        latestOnCommit()
                        true
                    } else {
                        false
                    }

                    else -> false
                }
            }
            .semantics {
                contentDescription = label
                stateDescription = valueLabel
                // The range info counts only the values between the ends: 11 tick positions give
                // 9. Zero marks a continuous range when ticks are hidden.
                progressBarRangeInfo = ProgressBarRangeInfo(opacity, min..max, if (showTicks) steps - 1 else 0)
                if (!enabled) {
                    disabled()
                } else {
                    setProgress { value ->
                        if (!value.isFinite()) {
                            false
                        } else {
                            // Snapped requests match the drawn ticks, and unsnapped ones are only
                            // clamped. Either way, the commit follows at once, as for key presses.
                            latestOnChange(if (showTicks) sliderSnap(min, step, max, value) else value.coerceIn(min, max))
                            latestOnCommit()
                            true
                        }
                    }
                }
            }
            .focusable(enabled = enabled)
            .pointerInput(enabled, snapTouch) {
                // The 12dp inset matches the drawn track ends. With a width of 324px and an edge
                // of 12px, usable is 300, so a tap at x=162 gives (162-12)/300 = 0.5. A tap inside
                // the left inset gives a negative fraction that clamps to min.
                detectTapGestures { offset ->
                    if (!enabled) return@detectTapGestures
                    val edge = 12.dp.toPx()
                    val usable = size.width.toFloat() - edge * 2f
                    latestOnChange(sliderTouchValue(min, max, snapTouch, step, (offset.x - edge) / usable))
                    latestOnCommit()
                }
            }
            .pointerInput(enabled, snapTouch) {
                // A drag reports values continuously from its start position but commits only on
                // end or cancel, unlike taps, which commit immediately.
                detectDragGestures(
                    onDragStart = { offset ->
                        if (!enabled) return@detectDragGestures
                        dragging.value = true
                        latestOnPressStart()
                        val edge = 12.dp.toPx()
                        val usable = size.width.toFloat() - edge * 2f
                        latestOnChange(sliderTouchValue(min, max, snapTouch, step, (offset.x - edge) / usable))
                    },
                    onDrag = { change, _ ->
                        if (!enabled) return@detectDragGestures
                        val edge = 12.dp.toPx()
                        val usable = size.width.toFloat() - edge * 2f
                        latestOnChange(sliderTouchValue(min, max, snapTouch, step, (change.position.x - edge) / usable))
                    },
                    onDragEnd = {
                        if (dragging.value) {
                            // Clearing the flag before committing stops onDispose from repeating
                            // the commit and press-end.
                            dragging.value = false
                            latestOnCommit()
                            latestOnPressEnd()
                        }
                    },
                    onDragCancel = {
                        if (dragging.value) {
                            dragging.value = false
                            latestOnCommit()
                            latestOnPressEnd()
                        }
                    },
                )
            },
        onDraw = {
        val edge = 12.dp.toPx()
        val end = size.width - edge
        val y = size.height / 2f
        val progress = (opacity - min) / (max - min)
        val thumb = edge + progress.coerceIn(0f, 1f) * (end - edge)
        drawLine(track, Offset(edge, y), Offset(end, y), 6.dp.toPx(), cap = StrokeCap.Round)
        if (enabled) drawLine(accent, Offset(edge, y), Offset(thumb, y), 6.dp.toPx(), cap = StrokeCap.Round)
        // 刻度展示：仅 showTicks 时绘制
        if (showTicks) {
            // Tick i sits at i/steps along the track. A tick is drawn as passed when that fraction
            // is at or below the unclamped progress, so at opacity 0.3 ticks 0 to 3 use the text
            // colour.
            for (i in 0..steps) {
                val frac = i.toFloat() / steps.toFloat()
                val tickX = edge + i.toFloat() * (end - edge) / steps.toFloat()
                // 已过刻度（≤ 当前值）用文字色，未过刻度用轨道色
                val tickColor = if (frac <= progress) color.copy(alpha = 0.65f) else track
                drawCircle(tickColor, 2.dp.toPx(), Offset(tickX, y))
            }
        }
        drawCircle(if (enabled) accent else track, 10.dp.toPx(), Offset(thumb, y))
        drawCircle(color.copy(alpha = if (enabled) 1f else 0.4f), 4.dp.toPx(), Offset(thumb, y))
    })
}

/**
 * Rounds to the nearest whole step from min and then clamps. With min 0 and step 0.1, value 0.34
 * is 3.4 steps, which rounds to 3 and gives 0.3. kotlin.math.round sends ties to the even integer,
 * so 0.25 gives 0.2.
 */
internal fun sliderSnap(min: Float, step: Float, max: Float, value: Float): Float =
    (min + step * kotlin.math.round((value - min) / step)).coerceIn(min, max)

/**
 * The fraction is clamped first, so positions outside the track map to min or max.
 */
private fun sliderFromFraction(min: Float, max: Float, fraction: Float): Float =
    min + (max - min) * fraction.coerceIn(0f, 1f)

/** 触摸位置比例换算为取值；snap 时对齐到 step 刻度 */
internal fun sliderTouchValue(min: Float, max: Float, snap: Boolean, step: Float, fraction: Float): Float {
    // Without snap, the value stays continuous within min..max.
    val raw = sliderFromFraction(min, max, fraction)
    return if (snap) sliderSnap(min, step, max, raw) else raw
}

@Composable
internal fun GlassOpacityControl(enabled: Boolean) {
    val model = LocalAppModel.current
    val touchFirst = LocalTouchFirst.current
    // The shown and edited value is the effective opacity for the current material, not the raw
    // setting.
    val material = AppearancePolicy.material(model.settings.appearanceMaterial)
    val opacity = GlassOpacityPolicy.effective(model.settings.glassOpacity, material)
    Column(
        modifier = Modifier.fillMaxWidth().sunnyPanel(18.dp).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            SunnyText("玻璃不透明度", modifier = Modifier.weight(1f), color = SunnyColors.text, fontSize = 16.sp)
            SunnyText("${GlassOpacityPolicy.percent(opacity)}%", color = SunnyColors.accent, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        }
        // The keyboard hint's ten percent matches GlassOpacitySlider's 0.1 step. Up and Down stay
        // free because wrapValue is left false there.
        SunnyText(
            when {
                !enabled -> "选择液态、雾面或极光玻璃后可调整"
                touchFirst -> "拖动调整 · 实时预览"
                else -> "左右键每次调整 10% · 上下键切换设置"
            },
            color = SunnyColors.secondary,
            fontSize = 12.sp,
        )
        // Each change saves a copy with the new glassOpacity and passes false. Commit re-saves
        // model.settings as read at call time, using saveSettings' default for the second
        // argument.
        GlassOpacitySlider(
            opacity = opacity,
            enabled = enabled,
            touchFirst = touchFirst,
            onChange = {
                model.saveSettings(model.settings.copy(glassOpacity = it), false)
            },
            onCommit = { model.saveSettings(model.settings) },
        )
        // The end labels mark the 0% and 100% ends of the 0..1 range.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            SunnyText("0% · 通透", color = SunnyColors.secondary, fontSize = 11.sp)
            SunnyText("实色 · 100%", color = SunnyColors.secondary, fontSize = 11.sp)
        }
        // The preview is composed only while the slider is enabled.
        if (enabled) GlassOpacityPreview()
    }
}

@Composable
internal fun GlassOpacityPreview(modifier: Modifier = Modifier) {
    // The backdrop created here is shared by the capture call, the provider below and the Canvas's
    // captureGlassBackdrop modifier.
    val backdrop = rememberGlassBackdrop(true)
    LegacyTvBackdropCapture(backdrop)
    val palette = LocalSunnyPalette.current
    val shape = sunnyShape(14.dp)
    // Everything inside this block, including the sunnyPanel row, sees this backdrop and
    // LocalGlassControls set to false.
    CompositionLocalProvider(
        LocalGlassBackdrop provides backdrop,
        LocalGlassControls provides false,
    ) {
        Box(
            modifier = modifier
                .fillMaxWidth()
                .height(148.dp)
                .clip(shape)
                .testTag("glass:opacity-preview"),
            contentAlignment = Alignment.TopStart,
        ) {
            // captureGlassBackdrop comes before background in the chain, so the gradient and the
            // shapes drawn in this Canvas lie within what it wraps.
            Canvas(
                modifier = Modifier
                    .matchParentSize()
                    .captureGlassBackdrop(backdrop)
                    .background(
                        Brush.linearGradient(
                            listOf(Color(0xFF355BCD), Color(0xFFBD5A93), Color(0xFFE5AE5B)),
                        ),
                    ),
            ) {
                // All positions and radii are fractions of the Canvas size, so the scene scales
                // with the preview's width and its 148dp height.
                drawCircle(Color(0xFF61D5C6), size.height * 0.65f, Offset(size.width * 0.26f, size.height * 0.9f))
                drawCircle(Color(0xFFFFDC8F), size.height * 0.42f, Offset(size.width * 0.86f, size.height * 0.1f))
                drawLine(Color.White.copy(alpha = 0.40f), Offset(size.width * 0.1f, 0f), Offset(size.width * 0.68f, size.height), 14.dp.toPx())
            }
            // The outer 18dp horizontal padding insets the panel from the preview edges, and the
            // later 18dp padding spaces the content inside the panel.
            Row(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 18.dp)
                    .fillMaxWidth()
                    .sunnyPanel(14.dp)
                    .padding(18.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    SunnyText("SunnyTV", color = palette.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                    SunnyText("背景通透，文字清晰", color = palette.secondary, fontSize = 12.sp)
                }
                LineIcon("play", palette.text, Modifier.size(26.dp))
            }
        }
    }
}

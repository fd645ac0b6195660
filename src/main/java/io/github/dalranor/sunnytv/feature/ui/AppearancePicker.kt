/*
 * Renders appearance-material previews and a custom theme-color picker in Compose. The two preview
 * composables each build a palette by copying the settings with the candidate material id, then
 * re-provide the palette and appearance composition locals so their content draws as that material
 * would. The color dialog owns hue, saturation and brightness as state, while the wheel and bar
 * only draw those values and report proposed changes through callbacks. The dialog's local update
 * function wraps and clamps those proposals and regenerates the hex text. The hex field works the
 * other way: parsed input overwrites the HSV state, and Apply fires only for a parseable value.
 */
package io.github.dalranor.sunnytv.feature.ui

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.core.model.AppSettings
import io.github.dalranor.sunnytv.core.model.AppearanceColors
import io.github.dalranor.sunnytv.core.model.AppearanceMaterial
import io.github.dalranor.sunnytv.core.model.AppearancePolicy
import io.github.dalranor.sunnytv.core.model.GlassOpacityPolicy
import io.github.dalranor.sunnytv.core.model.MonoColor
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.roundToInt
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun MaterialPreviewCard(
    spec: AppearanceMaterial,
    modifier: Modifier = Modifier,
    onSelect: () -> Unit
) {
    val model = LocalAppModel.current
    val settings = model.settings
    // The block reason depends on the high-performance setting, lean mode, SDK level and whether
    // the hosting view is hardware accelerated; a non-null reason is shown as text under the card.
    val blockedReason = AppearancePolicy.blockedReason(
        spec.id,
        settings.highPerformanceThemes,
        model.app.lean(settings),
        Build.VERSION.SDK_INT,
        LocalView.current.isHardwareAccelerated
    )
    // True only when this card's material is the one currently applied.
    val livePreview = LocalNativeAppearance.current.material == spec.id
    val monet = LocalSystemMonet.current.seed
    val bannerSeed = LocalBannerMonet.current?.seed
    // Keyed on both monet seeds as well as the settings, so the palette recomputes when either the
    // system or banner seed changes; copy swaps only the material and keeps the other settings.
    val palette = remember(spec.id, settings, monet, bannerSeed) {
        settings.copy(appearanceMaterial = spec.id).palette(monet, bannerSeed)
    }
    val nativeAppearance = LocalNativeAppearance.current
    // Opacity goes through GlassOpacityPolicy.effective with the candidate id, so the preview
    // shows the opacity this material would actually get rather than the raw setting.
    val appearance = remember(spec.id, nativeAppearance, settings.glassOpacity) {
        nativeAppearance.copy(
            material = spec.id,
            glassOpacity = GlassOpacityPolicy.effective(settings.glassOpacity, spec.id)
        )
    }
    // The preview renders with its own palette and without shared glass backdrops
    CompositionLocalProvider(
        LocalSunnyPalette provides palette,
        LocalNativeAppearance provides appearance,
        LocalGlassBackdrop provides null,
        LocalChoiceBackdrop provides null,
        LocalGlassButtonScene provides null,
        LocalGlassControls provides false
    ) {
        Column(modifier) {
            MaterialPreviewCardContent(spec, Modifier.fillMaxWidth(), livePreview, blockedReason, onSelect)
            if (blockedReason != null) {
                SunnyText(blockedReason, color = SunnyColors.secondary, fontSize = 10.sp)
            }
        }
    }
}



@Composable
fun MaterialSample(
    spec: AppearanceMaterial,
    settings: AppSettings,
    preview: Boolean,
    modifier: Modifier = Modifier
) {
    val monet = LocalSystemMonet.current.seed
    val bannerSeed = LocalBannerMonet.current?.seed
    val palette = remember(spec.id, settings, monet, bannerSeed) {
        settings.copy(appearanceMaterial = spec.id).palette(monet, bannerSeed)
    }
    // A fresh NativeAppearance is built instead of copying the current one; shadows stay on only
    // if they are on now and the material is either not highCost or this is a preview.
    val appearance = NativeAppearance(
        material = spec.id,
        cornerScale = AppearancePolicy.cornerScale(settings.appearanceCorner),
        shadows = LocalNativeAppearance.current.shadows && (!spec.highCost || preview),
        glassOpacity = GlassOpacityPolicy.effective(settings.glassOpacity, spec.id)
    )
    // The backdrop is active only for glass materials in preview mode; when it reports
    // directContent, LegacyTvBackdropCapture is composed with it ahead of the sample.
    val backdrop = rememberGlassBackdrop(spec.glass && preview)
    if (backdrop.directContent) LegacyTvBackdropCapture(backdrop)
    CompositionLocalProvider(
        LocalSunnyPalette provides palette,
        LocalNativeAppearance provides appearance,
        LocalGlassBackdrop provides backdrop
    ) {
        Box(modifier) {
            // Glass materials get a colored scene (accent stripe, accent3 dot) captured into the
            // backdrop, so the panel drawn above has content to show through.
            if (spec.glass) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .captureGlassBackdrop(backdrop)
                        .clip(sunnyShape(10.dp))
                        .background(palette.background)
                ) {
                    Box(Modifier.fillMaxHeight().width(25.dp).background(palette.accent))
                    Box(
                        Modifier
                            .align(Alignment.BottomEnd)
                            .size(24.dp)
                            .background(palette.accent3, RoundedCornerShape(50))
                    )
                }
            }
            // matchParentSize gives the panel the same bounds as the scene, and the 3dp inset
            // leaves a rim of the scene visible around it.
            Box(
                Modifier
                    .matchParentSize()
                    .padding(3.dp)
                    .sunnyPanel(10.dp)
            ) {
                Box(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .padding(6.dp)
                        .size(13.dp, 8.dp)
                        .background(palette.accent, sunnyShape(3.dp))
                )
            }
        }
    }
}



@Composable
fun CustomColorDialog(
    initialColor: Long,
    onDismiss: () -> Unit,
    onApply: (Long) -> Unit
) {
    val model = LocalAppModel.current
    val key = LocalPageKey.current
    // The focus-memory entry for this page is snapshotted on first composition and written back on
    // dispose, so focus moves inside the dialog don't replace the page's remembered focus; a null
    // snapshot restores nothing.
    val initialFocus = remember { model.focusMemory[key] }
    DisposableEffect(Unit) { onDispose { initialFocus?.let { model.focusMemory[key] = it } } }
    // Only the seed is keyed on initialColor; the three states below are remembered without keys
    // and keep their first values if initialColor later changes.
    val seed = remember(initialColor) { MonoColor.toHsv(initialColor) }
    var hue by remember { mutableFloatStateOf(seed[0]) }
    var saturation by remember { mutableFloatStateOf(seed[1]) }
    var brightness by remember { mutableFloatStateOf(seed[2]) }
    var hex by remember { mutableStateOf(MonoColor.hex(initialColor)) }
    val selected = MonoColor.hsv(hue, saturation, brightness)
    // Hue wraps instead of clamping: -5 gives 355 % 360 = 355, and 365 gives 725 % 360 = 5; this
    // holds for inputs down to -360. Saturation and brightness are clamped to 0..1, and hex is
    // rewritten so the text field follows every wheel or bar change.
    fun update(nextHue: Float, nextSaturation: Float, nextBrightness: Float) {
        hue = (nextHue + 360f) % 360f
        saturation = nextSaturation.coerceIn(0f, 1f)
        brightness = nextBrightness.coerceIn(0f, 1f)
        hex = MonoColor.hex(MonoColor.hsv(hue, saturation, brightness))
    }

    SurfaceDialog(onDismiss, 480.dp, "color:panel") {
        Column(
            Modifier.fillMaxWidth().weight(1f, fill = false).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            SunnyText("自定义颜色", color = SunnyColors.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            SunnyText("自由选择主色，深浅层次会自动搭配", color = SunnyColors.secondary, fontSize = 12.sp)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                // The wheel changes only hue and saturation; the current brightness is passed
                // through unchanged.
                HueWheel(hue, saturation, brightness, Modifier.size(176.dp)) { nextHue, nextSaturation ->
                    update(nextHue, nextSaturation, brightness)
                }
            }
            SunnyText("亮度", color = SunnyColors.secondary, fontSize = 12.sp)
            BrightnessBar(
                hue, saturation, brightness,
                Modifier.fillMaxWidth().height(28.dp)
            ) { next -> update(hue, saturation, next) }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // One swatch serves both cards; each card's palette comes from default AppSettings
                // with only the dark flag and custom color set, so the user's other settings don't
                // affect it.
                val swatch = AppearanceColors.custom(selected)
                listOf(false, true).forEach { dark ->
                    val preview = AppSettings(
                        darkTheme = dark,
                        appearanceColor = "custom",
                        customThemeColor = selected
                    ).palette()
                    Column(
                        Modifier
                            .weight(1f)
                            .background(preview.surface, sunnyShape(10.dp))
                            .then(
                                if (materialHasDecorativeBorder(LocalNativeAppearance.current.material)) {
                                    Modifier.border(1.dp, preview.border, sunnyShape(10.dp))
                                } else {
                                    Modifier
                                }
                            )
                            .padding(10.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        AppearanceSwatch(swatch, dark, false)
                        SunnyText(
                            if (dark) "深色搭配" else "浅色搭配",
                            color = preview.text,
                            fontSize = 12.sp
                        )
                    }
                }
            }
            // Input is cut to 7 characters, the length of #RRGGBB. HSV state changes only when the
            // text parses, so partial typing leaves the wheel where it was. This path doesn't call
            // update, so the typed text isn't reformatted.
            Field(
                "颜色值（#RRGGBB）",
                hex,
                { value ->
                    hex = value.take(7)
                    MonoColor.parseHex(hex)?.let { parsed ->
                        MonoColor.toHsv(parsed).let {
                            hue = it[0]; saturation = it[1]; brightness = it[2]
                        }
                    }
                },
                testTag = "color:hex"
            )
            // The error text shows whenever the current text doesn't parse, including while
            // typing.
            if (MonoColor.parseHex(hex) == null) {
                SunnyText("请输入 6 位十六进制颜色", color = SunnyColors.danger, fontSize = 12.sp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // An unparseable hex makes Apply do nothing; closing the dialog is left to the
                // onApply and onDismiss callers.
                Action("应用", id = "dialog:color:apply", highlighted = true, initialFocus = true) {
                    MonoColor.parseHex(hex)?.let(onApply)
                }
            }
        }
    }
}

/**
 * Maps a polar position to color: the angle from the center is hue in degrees and the distance as
 * a fraction of the drawn radius is saturation. Reported values are not normalized here; keys can
 * send hue outside 0..360 and saturation outside 0..1, and the caller wraps and clamps them.
 */
@Composable
private fun HueWheel(
    hue: Float,
    saturation: Float,
    brightness: Float,
    modifier: Modifier,
    onChange: (Float, Float) -> Unit
) {
    var editing by remember { mutableStateOf(false) }
    var focused by remember { mutableStateOf(false) }
    val requester = remember { FocusRequester() }
    // The pointerInput(Unit) coroutine is never restarted, so it reads the callback through this
    // state to always call the latest onChange and the brightness that lambda captures.
    val changeState = rememberUpdatedState(onChange)
    val accent = SunnyColors.accent
    LaunchedEffect(Unit) {
        // Wait one frame so the focus target is attached
        withFrameNanos {}
        requester.requestFocus()
    }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Canvas(
            modifier
                .testTag("color:wheel")
                .focusRequester(requester)
                .onFocusChanged { focused = it.isFocused; if (!it.isFocused) editing = false }
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Confirm toggles D-pad editing of hue and saturation
                    when {
                        // Confirm keys toggle edit mode. While editing, left and right step hue by
                        // 5 degrees and up and down step saturation by 0.05. Outside edit mode,
                        // arrows return false so focus can leave the wheel.
                        event.key in listOf(Key.Enter, Key.DirectionCenter, Key.NumPadEnter) -> {
                            editing = !editing
                            true
                        }
                        editing && event.key == Key.DirectionLeft -> {
                            changeState.value(hue - 5f, saturation); true
                        }
                        editing && event.key == Key.DirectionRight -> {
                            changeState.value(hue + 5f, saturation); true
                        }
                        editing && event.key == Key.DirectionUp -> {
                            changeState.value(hue, saturation + 0.05f); true
                        }
                        editing && event.key == Key.DirectionDown -> {
                            changeState.value(hue, saturation - 0.05f); true
                        }
                        else -> false
                    }
                }
                .semantics {
                    contentDescription = "色盘"
                    // Saturation is shown as a rounded percentage: 0.437 reads as 44%.
                    stateDescription = "色相 ${hue.roundToInt()}，饱和度 ${(saturation * 100).roundToInt()}%"
                    customActions = listOf(
                        CustomAccessibilityAction("增加色相") { changeState.value(hue + 5f, saturation); true },
                        CustomAccessibilityAction("减少色相") { changeState.value(hue - 5f, saturation); true },
                        CustomAccessibilityAction("增加饱和度") { changeState.value(hue, saturation + 0.05f); true },
                        CustomAccessibilityAction("减少饱和度") { changeState.value(hue, saturation - 0.05f); true }
                    )
                }
                .focusable()
                .pointerInput(Unit) {
                    // The first touch reports at once; after that only the pointer that went down
                    // is tracked, until it lifts or drops out of the event.
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        fun report(point: Offset) {
                            val center = Offset(size.width / 2f, size.height / 2f)
                            val dx = point.x - center.x
                            val dy = point.y - center.y
                            // Screen y grows downward, so angles run clockwise from 3 o'clock:
                            // directly below the center gives 90 and directly above gives -90,
                            // which normalizes to 270.
                            val angle = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble()))
                            val normalized = ((angle % 360.0) + 360.0) % 360.0
                            // This radius matches the drawn disc's 8dp inset, and the clamp keeps
                            // saturation at or below 1: a touch halfway out reports 0.5, and one
                            // beyond the rim reports 1.
                            val maxRadius = minOf(size.width, size.height) / 2f - 8.dp.toPx()
                            val distance = kotlin.math.hypot(dx, dy).coerceAtMost(maxRadius)
                            changeState.value(normalized.toFloat(), distance / maxRadius)
                        }
                        report(down.position); down.consume()
                        do {
                            // A break here ends tracking when the event carries no change for the
                            // original pointer.
                            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
                                ?: break
                            if (change.pressed) {
                                report(change.position); change.consume()
                            }
                        } while (change.pressed)
                    }
                }
        ) {
            val center = Offset(size.width / 2f, size.height / 2f)
            val radius = size.minDimension / 2f - 8.dp.toPx()
            // Seven stops at 0, 60 … 360 degrees close the loop, since the last color equals the
            // first. The sweep starts at 3 o'clock and turns clockwise, matching the atan2 mapping
            // used for touches.
            drawCircle(
                Brush.sweepGradient(List(7) { Color(MonoColor.hsv(it * 60f, 1f, 1f)) }, center),
                radius = radius,
                center = center
            )
            // The white-to-transparent radial overlay makes the center read as saturation 0 and
            // the rim as full saturation.
            drawCircle(Brush.radialGradient(listOf(Color.White, Color.Transparent), center, radius), radius, center)
            // The focus ring thickens from 1dp to 3dp in edit mode, which is the only visual sign
            // of the mode besides the hint text.
            if (focused) {
                drawCircle(
                    accent, radius + 4.dp.toPx(), center,
                    style = Stroke(if (editing) 3.dp.toPx() else 1.dp.toPx())
                )
            }
            // Inverse of the touch mapping: the marker sits at the hue angle, saturation × radius
            // out from the center.
            val radians = hue * PI / 180.0
            val marker = center + Offset(
                cos(radians).toFloat(),
                sin(radians).toFloat()
            ) * radius * saturation
            // A wide dark ring under a thin white one keeps the marker visible on both light and
            // saturated areas.
            drawCircle(Color.Black.copy(alpha = 0.7f), 7.dp.toPx(), marker, style = Stroke(3.dp.toPx()))
            drawCircle(Color.White, 7.dp.toPx(), marker, style = Stroke(1.6.dp.toPx()))
        }
        SunnyText(
            if (editing) "左右调色相 · 上下调浓淡 · 确定退出" else "拖动选色 · 遥控器按确定调整",
            color = SunnyColors.secondary,
            fontSize = 10.sp
        )
    }
}

/**
 * Draws brightness as a horizontal fraction of the bar's width. It reports already-clamped values,
 * but key steps start from the brightness passed in, so the bar depends on the caller feeding the
 * new value back.
 */
@Composable
private fun BrightnessBar(
    hue: Float,
    saturation: Float,
    brightness: Float,
    modifier: Modifier,
    onChange: (Float) -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    val changeState = rememberUpdatedState(onChange)
    val accent = SunnyColors.accent
    Canvas(
        modifier
            .testTag("color:brightness")
            .onFocusChanged { focused = it.isFocused }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown || event.key !in listOf(Key.DirectionLeft, Key.DirectionRight)) {
                    return@onPreviewKeyEvent false
                }
                changeState.value(
                    (brightness + if (event.key == Key.DirectionRight) 0.025f else -0.025f).coerceIn(0f, 1f)
                )
                true
            }
            .semantics {
                contentDescription = "颜色亮度"
                // Accessibility sees brightness as progress in 0..1, and setProgress clamps
                // requests into that range.
                progressBarRangeInfo = ProgressBarRangeInfo(brightness, 0f..1f)
                setProgress { changeState.value(it.coerceIn(0f, 1f)); true }
            }
            .focusable()
            .pointerInput(Unit) {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // Drag position maps to the fraction of the width, clamped so dragging past
                    // either end gives 0 or 1.
                    fun report(point: Offset) = changeState.value((point.x / size.width).coerceIn(0f, 1f))
                    report(down.position); down.consume()
                    do {
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
                            ?: break
                        if (change.pressed) {
                            report(change.position); change.consume()
                        }
                    } while (change.pressed)
                }
            }
    ) {
        // The gradient runs from black to the current hue and saturation at full value, so a
        // point's position along the bar shows the color that brightness would give.
        val brush = Brush.horizontalGradient(
            listOf(Color.Black, Color(MonoColor.hsv(hue, saturation, 1f)))
        )
        drawRoundRect(brush, cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx()))
        if (focused) {
            drawRoundRect(
                accent,
                cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx()),
                style = Stroke(3.dp.toPx())
            )
        }
        // The indicator is held 3dp inside each end so its stroke isn't cut off: brightness 0
        // draws at 3dp and 1 at width minus 3dp.
        val x = (size.width * brightness)
            .coerceIn(3.dp.toPx(), size.width - 3.dp.toPx())
        // A 5px black line under a 2px white one gives the indicator a dark outline on any part of
        // the gradient.
        drawLine(
            Color.Black,
            Offset(x, 2.dp.toPx()),
            Offset(x, size.height - 2.dp.toPx()),
            5.dp.toPx()
        )
        drawLine(
            Color.White,
            Offset(x, 2.dp.toPx()),
            Offset(x, size.height - 2.dp.toPx()),
            2.dp.toPx()
        )
    }
}

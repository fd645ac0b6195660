/*
 * Lets a settings slider preview its effect live against the home background. A slider publishes
 * itself into the shared BackgroundAdjustmentState from LocalBackgroundAdjustment when pressed,
 * passing its id, its recorded graphics layer and its root position. While that state is active,
 * BackgroundAdjustmentHost stops showing its own content, draws only that control's layer at the
 * control's position, and swallows new presses. BackgroundAdjustmentBanner draws the hero backdrop
 * behind it, adding sample format badges when the control is "media-badge-size". The preview ends
 * on release or when the slider leaves composition, and only if that slider still owns it.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.core.model.HomePresentationPolicy
import io.github.dalranor.sunnytv.core.model.MediaFormatBadge

/**
 * Defaults to null, so sliders with no providing ancestor are never adjustable and never start a
 * preview.
 */
internal val LocalBackgroundAdjustment = staticCompositionLocalOf<BackgroundAdjustmentState?> { null }

private val badgePreviewFormats = listOf(
    MediaFormatBadge.RES_4K,
    MediaFormatBadge.HDR10,
    MediaFormatBadge.BIT_10,
    MediaFormatBadge.BLURAY,
    MediaFormatBadge.HEVC,
    MediaFormatBadge.DTS,
    MediaFormatBadge.MKV,
)

@Composable
internal fun BackgroundAdjustmentHost(
    state: BackgroundAdjustmentState,
    content: @Composable () -> Unit,
) {
    // Host's own root position, refreshed on every layout. It turns the control's root position
    // into an offset local to this host.
    val coordinates = remember { BackgroundControlCoordinates() }
    // A layer exists only while a preview is active. When it is null, drawing falls back to the
    // plain content.
    val settingsLayer = if (state.active) rememberGraphicsLayer() else null
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { coordinates.origin = it.positionInRoot() }
            .drawWithContent {
                val layer = settingsLayer
                if (layer == null) {
                    drawContent()
                } else {
                    // The host content is recorded into the layer rather than drawn to this
                    // canvas, so while active only the control layer below appears on screen.
                    layer.record { this@drawWithContent.drawContent() }
                    val controlOrigin = state.coordinates?.origin ?: Offset.Zero
                    state.layer?.let { controlLayer ->
                        val dx = controlOrigin.x - coordinates.origin.x
                        val dy = controlOrigin.y - coordinates.origin.y
                        drawContext.transform.translate(dx, dy)
                        try {
                            drawLayer(controlLayer)
                        } finally {
                            // Runs in finally so a failure in drawLayer cannot leave later drawing
                            // shifted.
                            drawContext.transform.translate(-dx, -dy)
                        }
                    }
                }
            }
            .pointerInput(state) {
                awaitPointerEventScope {
                    while (true) {
                        // The Initial pass sees events before the children do, so a consumed press
                        // never reaches the controls underneath.
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        // Only presses that have just gone down are consumed. Moves and releases
                        // pass through, so the drag already in progress keeps working.
                        if (state.active) {
                            // Swallow new presses while an adjustment preview is active.
                            event.changes
                                .filter { it.pressed && !it.previousPressed }
                                .forEach { it.consume() }
                        }
                    }
                }
            },
    ) {
        content()
    }
}

@Composable
internal fun SettingsAdjustmentSlider(
    controlId: String?,
    tag: String,
    title: String,
    valueLabel: String,
    value: Float,
    maxValue: Float,
    step: Float,
    onChange: (Float) -> Unit,
    onCommit: () -> Unit,
    enabled: Boolean = false,
) {
    val touchFirst = LocalTouchFirst.current
    val adjustment = LocalBackgroundAdjustment.current
    // With no controlId the slider never joins a background preview, even when a host is present,
    // but the arrow keys still step it.
    val preview = if (controlId == null) null else adjustment
    // Adjustable needs both an id and a host state. Preview is the state itself, but only when an
    // id exists.
    val adjustable = controlId != null && adjustment != null
    // True only for the control whose id the active preview currently holds.
    val selected = adjustable && adjustment?.controlId == controlId
    val controlLayer = rememberGraphicsLayer()
    val coordinates = remember { BackgroundControlCoordinates() }
    // A dark surface (luminance below 0.3) gets a dark backing, otherwise white. Drawn at 88%
    // alpha, it keeps the control readable over the backdrop.
    val overlayColor = if (SunnyColors.surface.luminance() < 0.3f) {
        Color(0xFF14171C)
    } else {
        Color.White
    }

    // Ends the preview only while this control still owns it.
    fun finish() {
        // Checking the id stops a slider from ending a preview that another control has since
        // taken over.
        preview?.takeIf { it.controlId == controlId }?.finish()
    }
    // If the slider is removed, or its preview or id changes mid-press, disposal ends the preview
    // instead of leaving the host stuck in its active state.
    DisposableEffect(preview, controlId) {
        onDispose {
            finish()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .onGloballyPositioned { coordinates.origin = it.positionInRoot() }
            .drawWithContent {
                // This modifier sits outside the rounded-rect one, so the recorded layer includes
                // that backing. The same layer is drawn here and redrawn by the host over its
                // content.
                if (selected) {
                    controlLayer.record { this@drawWithContent.drawContent() }
                    drawLayer(controlLayer)
                } else {
                    drawContent()
                }
            }
            .drawWithContent {
                if (selected) {
                    drawRoundRect(
                        color = overlayColor.copy(alpha = 0.88f),
                        cornerRadius = CornerRadius(12.dp.toPx()),
                    )
                }
                drawContent()
            }
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            SunnyText(title, Modifier.weight(1f), SunnyColors.text, 16.sp)
            SunnyText(valueLabel, color = SunnyColors.accent, fontSize = 20.sp)
        }

        // Keyboard stepping is on for adjustable sliders and for sliders with no id, but never in
        // touch-first mode. Values wrap only while selected, and the enabled parameter controls
        // only touch snapping.
        SettingsValueSlider(
            opacity = value,
            enabled = true,
            touchFirst = touchFirst,
            min = 0f,
            max = maxValue,
            step = step,
            tag = tag,
            label = uiText(title),
            valueLabel = uiText(valueLabel),
            onChange = onChange,
            onCommit = onCommit,
            keyboardNav = (adjustable || controlId == null) && !touchFirst,
            wrapValue = selected,
            onPressStart = {
                val id = controlId
                if (id != null && preview != null) {
                    // Hands over the layer and position so the host can redraw this control over
                    // the background while the value changes.
                    preview.start(id, controlLayer, coordinates)
                }
            },
            onPressEnd = { finish() },
            snapTouch = enabled,
        )
    }
}

@Composable
internal fun BackgroundAdjustmentBanner() {
    val adjustment = LocalBackgroundAdjustment.current
    // The badge preview depends only on which control id owns the active adjustment.
    val badgePreview = adjustment?.controlId == "media-badge-size"
    val model = LocalAppModel.current
    val sources = model.activeEmbySources()
    val sourceIds = sources.map { it.id }.toSet()
    val feeds = sourceIds.mapNotNull { model.feeds[it] }
    // Uses the model's hero candidates, or, when they are empty, each feed's resume or latest
    // items according to heroMode. The result goes through HomePresentationPolicy.entries and is
    // capped at 7 entries.
    val heroPool = remember(model.heroCandidates, feeds, sourceIds, model.settings.heroMode) {
        model.heroCandidates.ifEmpty {
            feeds.flatMap { if (model.settings.heroMode == "resume") it.resume else it.latest }
        }.let { HomePresentationPolicy.entries(it, sourceIds) }.take(7)
    }

    // While previewing badges, select the hero entry that matches the recent backdrop.
    val recentFrame = LocalRecentBackdrop.current?.frame
        ?.takeIf { frame -> model.sources.any(frame::belongsTo) }
    // indexOfFirst gives -1 when the recent frame is not in the pool. Coercing that to 0 falls
    // back to the first entry.
    val selectedIndex = if (badgePreview && recentFrame != null) {
        heroPool.indexOfFirst { it.id == recentFrame.mediaId && it.sourceId == recentFrame.sourceId }
            .coerceAtLeast(0)
    } else {
        0
    }
    val hero = heroPool.getOrNull(selectedIndex)
    // With an empty pool, the recent backdrop frame's entry can still supply artwork.
    val artwork = hero ?: recentFrame?.entry()
    // These provided values make the embedded home content render as an inactive page with no
    // navigation bridge.
    CompositionLocalProvider(
        LocalPageActive provides false,
        LocalNavigationBridge provides null,
        LocalSettingsBackground provides false,
    ) {
        // Cleared semantics hide the whole preview from accessibility, and the test tag tells the
        // two preview modes apart.
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .background(SunnyColors.background)
                .testTag(if (badgePreview) "media-badges:preview" else "background:banner-preview")
                .clearAndSetSemantics {},
        ) {
            if (artwork != null) CinemaBackdrop(
                hero = artwork,
            )
            // Badge previews skip the empty message so the badge area stays clear.
            if (heroPool.isEmpty() && !badgePreview) {
                SunnyText(
                    "暂无可预览媒体",
                    Modifier.align(Alignment.Center).padding(24.dp),
                    SunnyColors.secondary,
                    16.sp,
                )
                if (artwork == null) {
                    BackgroundMask(
                        settings = model.settings,
                    )
                }
            } else {
                // The control's root y position, converted to dp, marks where the slider begins on
                // screen.
                val previewHeightPx = adjustment?.coordinates?.origin?.y ?: 0f
                val previewHeightDp = with(LocalDensity.current) { previewHeightPx.toDp() }
                // Example: with maxHeight 720dp and the control at 500dp, 500 exceeds 360, so the
                // padding is 720 − 500 + 12 = 232dp, under the 288dp cap. This lifts the hero
                // content above the slider. A control at 200dp gets no padding.
                val overlayHeight = if (
                    badgePreview && previewHeightDp > maxHeight / 2f
                ) {
                    (maxHeight - previewHeightDp + 12.dp).coerceIn(0.dp, maxHeight * 0.4f)
                } else {
                    0.dp
                }
                Box(
                    Modifier
                        .fillMaxSize()
                        .padding(bottom = overlayHeight),
                ) {
                    // The callbacks are no-ops, so the hero renders purely as a visual sample and
                    // cannot navigate or play.
                    HomeHeroContent(
                        hero = hero,
                        candidates = heroPool,
                        selected = selectedIndex,
                        onSelect = {},
                        resume = if (model.settings.showResume) {
                            feeds.flatMap { it.resume }
                        } else {
                            emptyList()
                        },
                        onExitDown = {},
                        onPlay = { _, _ -> },
                        sampleFormats = if (badgePreview) badgePreviewFormats else emptyList(),
                    )
                }
            }
        }
    }
}

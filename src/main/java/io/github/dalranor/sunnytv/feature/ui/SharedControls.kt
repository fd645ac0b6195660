package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A pill button: an accent ring and a raised fill while focused, an accent fill while [selected].
 */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    contentDescription: String? = null,
    content: @Composable RowScope.() -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val shape = sunnyShape(24.dp)
    val palette = LocalSunnyPalette.current
    Row(
        modifier
            .semantics {
                this.selected = selected
                contentDescription?.let { this.contentDescription = it }
            }
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .background(if (selected) palette.focusBackground else if (focused) palette.raised else palette.control)
            .then(if (focused) Modifier.border(2.dp, palette.accent, shape) else Modifier)
            .clickable(remember { MutableInteractionSource() }, indication = null, onClick = onClick)
            .heightIn(min = 44.dp)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CompositionLocalProvider(LocalIconFocus provides focused) { content() }
    }
}

/** A message in a popup panel, closed by its button, Back or a tap outside. */
@Composable
fun MessageDialog(message: String, onDismiss: () -> Unit) {
    SurfaceDialog(onDismiss = onDismiss, panelWidth = 480.dp, panelTag = "popup:message", focusPanel = true) {
        SunnyText(message, color = SunnyColors.text, fontSize = 16.sp, lineHeight = 25.sp)
        Button(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { SunnyText("知道了") }
    }
}

/**
 * Scrolls only as far as a focused child needs to be seen (no centring pivot, as TVs otherwise
 * do), none while [moving] says the page moves the list itself, and keeps [topInset] clear.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun StableVerticalViewport(moving: () -> Boolean, topInset: Dp, content: @Composable () -> Unit) {
    val top = with(LocalDensity.current) { topInset.toPx() }
    val spec = remember(moving, top) {
        object : BringIntoViewSpec {
            override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float =
                if (moving()) 0f else super.calculateScrollDistance(offset - top, size, containerSize - top)
        }
    }
    CompositionLocalProvider(LocalBringIntoViewSpec provides spec, content = content)
}

/**
 * A lazy row that scrolls only as far as the focused item needs; with [clipToPadding] its items
 * are cut at the side padding, otherwise they draw through it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun StableLazyRow(
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    contentPadding: PaddingValues = PaddingValues(0.dp),
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    userScrollEnabled: Boolean = true,
    clipToPadding: Boolean = false,
    content: LazyListScope.() -> Unit,
) {
    val direction = LocalLayoutDirection.current
    val spec = remember { object : BringIntoViewSpec {} }
    CompositionLocalProvider(LocalBringIntoViewSpec provides spec) {
        LazyRow(
            modifier.then(
                if (!clipToPadding) Modifier else Modifier.drawWithContent {
                    val start = contentPadding.calculateLeftPadding(direction).toPx()
                    val end = contentPadding.calculateRightPadding(direction).toPx()
                    clipRect(left = start, right = size.width - end) { this@drawWithContent.drawContent() }
                },
            ),
            state = state,
            contentPadding = contentPadding,
            horizontalArrangement = horizontalArrangement,
            verticalAlignment = verticalAlignment,
            userScrollEnabled = userScrollEnabled,
            content = content,
        )
    }
}

/**
 * Gives the page's glass buttons one shared scene: its fallback backdrop takes what the page
 * captures behind them, and a page may set the scene's artwork capture instead.
 */
@Composable
fun GlassButtonScene(content: @Composable () -> Unit) {
    val layer = rememberGraphicsLayer()
    val scene = remember(layer) { GlassButtonSceneState(GlassBackdrop(layer)) }
    CompositionLocalProvider(LocalGlassButtonScene provides scene, content = content)
}

/**
 * Records what this node draws into [backdrop] (and its legacy capture layer, when one is
 * attached) and draws it from there, so glass surfaces elsewhere can refract it.
 */
/** A backdrop that a page's content is recorded into, for glass surfaces drawn over it. */
@Composable
fun rememberGlassBackdrop(directContent: Boolean = false): GlassBackdrop {
    val layer = rememberGraphicsLayer()
    return remember(layer, directContent) { GlassBackdrop(layer, directContent) }
}

fun Modifier.captureGlassBackdrop(backdrop: GlassBackdrop?): Modifier =
    if (backdrop == null) this else this
        .onGloballyPositioned { backdrop.coordinates = it }
        .drawWithContent {
            backdrop.layer.record { this@drawWithContent.drawContent() }
            backdrop.legacyLayer?.record { this@drawWithContent.drawContent() }
            drawLayer(backdrop.layer)
            if (!backdrop.ready) backdrop.ready = true
            backdrop.contentRecorded()
        }

/** Captures this node into the page's glass button scene, as the backdrop its buttons refract. */
@Composable
fun Modifier.captureButtonSceneBackdrop(): Modifier = captureGlassBackdrop(LocalGlassButtonScene.current?.fallback)

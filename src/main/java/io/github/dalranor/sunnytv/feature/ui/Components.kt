package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import io.github.dalranor.sunnytv.core.model.MediaEntry
import kotlinx.coroutines.delay

private const val ArtworkRequestWidth = "sunnytv.artworkWidth"
val LocalSettingsTiles = staticCompositionLocalOf { false }
fun Modifier.flatShadow(shape: Shape, enabled: Boolean): Modifier = softFocusShadow(shape, enabled)

@Composable
fun FocusTile(
    id: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    autoFocus: Boolean = false,
    shape: Shape = sunnyShape(12.dp),
    plain: Boolean = false,
    focusHighlight: Boolean = true,
    hovered: Boolean = false,
    restoreFocus: Boolean = true,
    showBorder: Boolean = true,
    active: Boolean = false,
    showFocus: Boolean = true,
    solidFill: Boolean = false,
    nativeMaterial: Boolean = true,
    forgetFocus: Boolean = false,
    showFocusedShadow: Boolean = false,
    focusable: Boolean = true,
    onFocusLost: () -> Unit = {},
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
    sharedMedia: MediaEntry? = null,
    content: @Composable BoxScope.(Boolean) -> Unit,
) {
    val model = LocalAppModel.current
    val page = LocalPageKey.current
    val pageActive = LocalPageActive.current
    val shared = rememberSharedMediaBinding(sharedMedia, id, shape)
    val sharedReturn = rememberSharedReturnFocus(id)
    val sharedPage = LocalSharedMediaPage.current
    // A new requester is made when the page or id changes, which restarts the effects keyed on it
    // so they re-register.
    val focusToken = remember(page, id) { FocusRequester() }
    val bridge = LocalNavigationBridge.current
    DisposableEffect(bridge, id, focusToken) {
        // Ids starting with "nav:" register with the navigation registry and "dialog:" ids with
        // none; every other id goes to the content registry. Dispose removes by id, so two tiles
        // sharing an id unregister each other.
        val registry = if (id.startsWith("nav:")) bridge?.navigation else if (id.startsWith("dialog:")) null else bridge?.content
        registry?.put(id, focusToken)
        onDispose { registry?.remove(id) }
    }
    val focusNavigator = LocalHomeFocusNavigator.current
    val sourceSection = LocalHomeFocusSection.current
    DisposableEffect(focusNavigator, sourceSection, id, focusToken) {
        if (sourceSection != null && focusNavigator != null) focusNavigator.register(sourceSection, id, focusToken)
        onDispose { focusNavigator?.unregister(id, focusToken) }
    }
    // `hasFocus` tracks whether this tile currently holds focus.
    var hasFocus by remember { mutableStateOf(false) }
    var returningToTabs by remember { mutableStateOf(false) }
    SideEffect {
        // Stays set until the bridge reports it is not focused, so the focus loss caused by
        // returning to the tabs does not fire onFocusLost.
        if (bridge?.tabFocusReturnId == id) returningToTabs = true
        else if (bridge?.isFocused != true) returningToTabs = false
    }
    // hasFocus keeps tracking real focus, but the visual focus state is suppressed when showFocus
    // is false.
    val focused = hasFocus && showFocus
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    var keyHeld by remember { mutableStateOf(false) }
    val motion = LocalMotion.current
    val emphasized = focused || selected
    val paletteSource = LocalSunnyPalette.current
    // Keying on the palette recreates the animation, so a palette change takes effect at once
    // instead of fading from the old colours.
    val focusFill by androidx.compose.runtime.key(paletteSource) {
        animateColorAsState(
            if (!active && !emphasized) paletteSource.control else paletteSource.focusBackground,
            motion.fade(240), label = "focus-fill"
        )
    }
    val material = LocalNativeAppearance.current.material
    val transparentMaterial = material == "outline" || material == "neon"
    // Focus fill is never allowed on glass, so fastLiquidTile, which requires it to be off, can
    // apply there.
    val allowFocusFill = solidFill && material != "glass" && !plain
    val glassTile = nativeMaterial && material == "glass" && !plain
    val liquidFill = nativeMaterial && setOf("glass", "frosted", "aurora").contains(material) && !plain
    val tileTone = if (model.settings.darkTheme) Color.White else Color.Black
    val surfacePalette = if (glassTile) {
        paletteSource.copy(
            text = if (focused) paletteSource.accent else tileTone,
            secondary = tileTone.copy(alpha = 0.72f),
            focusBackground = paletteSource.accent,
        )
    } else paletteSource
    val glassControls = LocalGlassControls.current
    val choiceControls = LocalChoiceControls.current && glassTile
    val popupOverlay = LocalPopupButtonOverlay.current
    // Focused or pressed tiles get 0.66, selected ones 0.42, and all others 0.10.
    val frost by animateFloatAsState(
        if (!focused && !pressed) {
            if (selected) .42f else .10f
        } else .66f,
        motion.fade(150), label = "choice-frost"
    )
    val flatFocusMotion by animateFloatAsState(
        if (!emphasized && !pressed) {
            if (active) .03f else 0f
        } else .06f,
        motion.fade(150),
        label = "glass-flat-focus",
    )
    val fastLiquidTile = nativeMaterial && !allowFocusFill && (
        liquidFill ||
            hovered ||
            active ||
            id.startsWith("setting:") ||
            id.startsWith("toggle:")
        )
    val materialSurface = if (fastLiquidTile) {
        Modifier.materialSurface(
            shape = shape,
            flat = false,
            pressed = pressed,
            focused = emphasized,
        )
    } else {
        Modifier
    }
    val openBorder = paletteSource.accent
    val borderWidth = if (showFocusedShadow) 2.dp else if (!plain) 2.5.dp else 3.dp
    val focusRing = (nativeMaterial || showFocusedShadow) && focused && focusHighlight

    LaunchedEffect(page, id, pageActive, sharedReturn) {
        // Remembered focus for this page wins when restoring is allowed. Auto-focus applies only
        // when nothing is remembered, except that "dialog:" tiles claim it anyway. Nothing is
        // claimed while the navigator is moving.
        fun wantsFocus() = focusNavigator?.moving != true && (
            (restoreFocus || sharedReturn) && model.focusMemory[page] == id ||
                autoFocus && (model.focusMemory[page] == null || id.startsWith("dialog:"))
            )
        if (!pageActive || !wantsFocus()) return@LaunchedEffect
        // The condition is checked again after the wait because focus memory or navigator movement
        // may change in the meantime.
        delay(45)
        // requestFocus throws if the requester is not yet attached to a node, so a failure is
        // ignored.
        if (wantsFocus()) runCatching { focusToken.requestFocus() }
    }
    LaunchedEffect(page, id, pageActive, sharedReturn, hasFocus) {
        if (!pageActive || !sharedReturn || !hasFocus) return@LaunchedEffect
        // Waits one frame after focus lands before reporting the restore as complete.
        withFrameNanos { }
        sharedPage?.navigation?.focusRestored(page, id)
    }
    val placement = if (focusNavigator != null && sourceSection != null) {
        Modifier.onPlaced { focusNavigator.placed(id, it) }
    } else {
        Modifier
    }
    Box(
        modifier
            .then(shared?.modifier ?: Modifier)
            .then(placement)
            .testTag(id)
            .focusRequester(focusToken)
            .focusProperties {
                canFocus = pageActive && focusable
            }
            .onFocusChanged {
                hasFocus = it.isFocused
                if (it.isFocused) {
                    // With forgetFocus, or on an inactive page, focus memory is left unchanged, so
                    // the next visit restores elsewhere.
                    if (pageActive && !forgetFocus) model.rememberFocus(page, id)
                    returningToTabs = false
                } else if (pageActive && !returningToTabs) {
                    onFocusLost()
                }
            }
            .then(materialSurface)
            .then(if (fastLiquidTile && !liquidFill) Modifier else Modifier.clip(shape))
            .drawWithCache {
                val physicalOutline = shape.createOutline(size, layoutDirection, this)
                val physicalStrokeWidth = borderWidth.toPx()
                // Half the stroke width keeps a centred stroke inside the bounds; a 2.5dp border
                // gives a 1.25dp inset.
                val nestedInset = physicalStrokeWidth / 2f
                val nestedOutline = shape.concentricInsetOutline(size, nestedInset, layoutDirection, this)
                // With a focus shadow the ring sits 6dp further inside, with a correspondingly smaller radius.
                val outline = if (showFocusedShadow) {
                    val inset = nestedInset + 6.dp.toPx()
                    val currentRadius = (physicalOutline as? Outline.Rounded)?.roundRect
                        ?.topLeftCornerRadius?.x ?: 0f
                    // For example, 12dp corners become 6dp, while 10dp corners would give 4dp and
                    // are raised to the 6dp floor. Non-rounded shapes read as radius 0 and also
                    // get 6dp.
                    val proportionalRadius = (currentRadius - 6.dp.toPx())
                        .coerceAtLeast(6.dp.toPx())
                    Outline.Rounded(
                        RoundRect(
                            left = inset,
                            top = inset,
                            right = (size.width - inset).coerceAtLeast(inset),
                            bottom = (size.height - inset).coerceAtLeast(inset),
                            cornerRadius = CornerRadius(proportionalRadius),
                        ),
                    )
                } else {
                    nestedOutline
                }
                onDrawWithContent {
                    // The first matching branch wins, so choice controls take precedence over the
                    // liquid styling. Unemphasized, inactive native tiles without a focus fill
                    // draw no background.
                    when {
                        choiceControls -> drawOutline(physicalOutline, paletteSource.control, alpha = frost)
                        fastLiquidTile -> if (glassTile || glassControls) {
                            drawOutline(physicalOutline, Color.White, alpha = flatFocusMotion)
                        }
                        nativeMaterial && !allowFocusFill && !emphasized && !active -> Unit
                        else -> drawOutline(physicalOutline, focusFill)
                    }
                    if (popupOverlay != null && !liquidFill) {
                        drawOutline(physicalOutline, Color.Black, alpha = popupOverlay)
                    }
                    // The fill and overlay go under the content, and the ring is drawn after it so
                    // it stays on top.
                    drawContent()
                    if (focusRing) {
                        drawOutline(
                            outline,
                            openBorder,
                            style = androidx.compose.ui.graphics.drawscope.Stroke(physicalStrokeWidth),
                        )
                    } else if (allowFocusFill && focused && focusHighlight) {
                        drawOutline(
                            nestedOutline,
                            if (transparentMaterial) openBorder else Color.White,
                            style = androidx.compose.ui.graphics.drawscope.Stroke(physicalStrokeWidth),
                        )
                    }
                }
            }
            .onPreviewKeyEvent { event ->
                // Swallow the key release that ends a long press so it doesn't also click.
                if (onLongClick != null && keyHeld && event.type == KeyEventType.KeyUp &&
                    (event.key == Key.Enter || event.key == Key.DirectionCenter)
                ) {
                    keyHeld = false
                    true
                } else {
                    false
                }
            }
            .combinedClickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = pageActive && focusable,
                onLongClick = onLongClick?.let { longClick ->
                    {
                        // Marks the key as held so the preview handler consumes the release that
                        // follows. A normal click clears the flag in case it was left set.
                        keyHeld = true
                        longClick()
                    }
                },
                onClick = {
                    keyHeld = false
                    onClick()
                },
            ),
        contentAlignment = Alignment.Center
    ) {
        CompositionLocalProvider(
            LocalSunnyPalette provides surfacePalette,
            LocalGlassControls provides (LocalGlassControls.current || liquidFill),
            LocalSharedMediaImage provides shared?.origin,
            LocalIconFocus provides focused,
        ) { content(focused) }
    }
}

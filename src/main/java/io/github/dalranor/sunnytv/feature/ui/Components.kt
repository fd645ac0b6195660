/*
 * Provides the shared building blocks for the TV screens: a focusable tile that every clickable
 * card and button here is built on, plus artwork, title, shelf and empty-state composables layered
 * over it. FocusTile registers each id's FocusRequester with the navigation bridge and the home
 * focus navigator, restores focus from the app model's per-page focus memory, and paints fill,
 * glass and ring layers around its content. Action, MediaCard and LibraryCard wrap FocusTile, and
 * both cards fill it with ArtworkView. ArtworkView walks an ordered list of artwork candidates
 * through Coil. Its Coil callbacks are top-level functions that read and write the state holders
 * ArtworkView remembers, so the composable and the callbacks share that state.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.request.ImageRequest
import coil.size.Precision
import coil.size.Scale
import io.github.dalranor.sunnytv.core.model.Artwork
import io.github.dalranor.sunnytv.core.model.ArtworkDirectionPolicy
import io.github.dalranor.sunnytv.core.model.ArtworkRequestPolicy
import io.github.dalranor.sunnytv.core.model.BannerArtworkPolicy
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.MediaLogic
import io.github.dalranor.sunnytv.core.model.PortraitArtworkPolicy
import io.github.dalranor.sunnytv.feature.key
import java.lang.ref.WeakReference
import kotlinx.coroutines.delay

/**
 * Name of the Coil request parameter that carries the requested server width; the load listener
 * reads the same key back from a finished request to tell which width actually loaded.
 */
private const val ArtworkRequestWidth = "sunnytv.artworkWidth"
/**
 * Resolves to false wherever no ancestor provides a value.
 */
val LocalSettingsTiles = staticCompositionLocalOf { false }
/**
 * Forwards both arguments unchanged to softFocusShadow.
 */
fun Modifier.flatShadow(shape: Shape, enabled: Boolean): Modifier = softFocusShadow(shape, enabled)

/**
 * Builds a focusable, clickable box for TV navigation around caller content, which receives the
 * tile's drawn focus state. The tile registers its requester under its id, requests focus when
 * page memory or autoFocus asks for it, and records itself in focus memory when focused. Its
 * background, glass layer and focus ring are chosen from the native material and the tile flags. A
 * key-release filter keeps a long press from also producing a click.
 */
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
    onFocused: () -> Unit = {},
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
    // A fresh requester per page and id, so a tile recomposed under a different page or id
    // registers a new target instead of reusing the old one.
    val focusToken = remember(page, id) { FocusRequester() }
    val bridge = LocalNavigationBridge.current
    DisposableEffect(bridge, id, focusToken) {
        // Ids starting with "nav:" register with the navigation registry and "dialog:" ids with
        // none; every other id goes to the content registry. Dispose removes the id only while it
        // still holds this tile's requester, and reports the focus as gone.
        val registry = if (id.startsWith("nav:")) bridge?.navigation else if (id.startsWith("dialog:")) null else bridge?.content
        registry?.put(id, focusToken)
        FocusTileTargetDisposable(registry, id, focusToken, bridge)
    }
    val focusNavigator = LocalHomeFocusNavigator.current
    val sourceSection = LocalHomeFocusSection.current
    // Registration needs both a navigator and a section, while unregistering runs whenever a
    // navigator exists, keyed by both id and requester.
    DisposableEffect(focusNavigator, sourceSection, id, focusToken) {
        if (sourceSection != null && focusNavigator != null) focusNavigator.register(sourceSection, id, focusToken)
        onDispose { focusNavigator?.unregister(id, focusToken) }
    }
    // `hasFocus` tracks whether this tile currently holds focus.
    var hasFocus by remember { mutableStateOf(false) }
    // While set, losing focus does not call onFocusLost, because focus is being handed back to the
    // tabs.
    var returningToTabs by remember { mutableStateOf(false) }
    // After each composition, the flag is set when the bridge names this id as the tab return
    // target. It is cleared only once the bridge is null or reports isFocused as not true;
    // otherwise it keeps its value.
    SideEffect {
        if (bridge?.tabFocusReturnId == id) returningToTabs = true
        else if (bridge?.isFocused != true) returningToTabs = false
    }
    // With showFocus false the tile can still hold focus, but it draws and tells its content that
    // it is unfocused.
    val focused = hasFocus && showFocus
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Set by a long click so the preview key handler can swallow the Enter or centre release that
    // follows it.
    var keyHeld by remember { mutableStateOf(false) }
    val motion = LocalMotion.current
    val emphasized = focused || selected
    val paletteSource = LocalSunnyPalette.current
    // Keying on the palette drops the old animation state, so a palette change starts at the new
    // color instead of tweening across palettes.
    val focusFill by androidx.compose.runtime.key(paletteSource) {
        animateColorAsState(
            if (!active && !emphasized) paletteSource.control else paletteSource.focusBackground,
            motion.fade(240), label = "focus-fill"
        )
    }
    // Material names are compared as plain strings: outline and neon use the accent for the
    // solid-fill ring, and glass switches to the glass palette. Glass, frosted and aurora count as
    // liquid fill, but only with nativeMaterial on and plain off.
    val material = LocalNativeAppearance.current.material
    val transparentMaterial = material == "outline" || material == "neon"
    val allowFocusFill = solidFill && material != "glass" && !plain
    val glassTile = nativeMaterial && material == "glass" && !plain
    val liquidFill = nativeMaterial && setOf("glass", "frosted", "aurora").contains(material) && !plain
    // Foreground tone on glass tiles: white in dark theme, black otherwise.
    val tileTone = if (model.settings.darkTheme) Color.White else Color.Black
    // Glass tiles recolour their content: the text becomes the accent while focused, and the
    // secondary colour becomes the tile tone at 72% alpha.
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
    // Opacity of the choice-control backdrop: 0.66 while focused or pressed, otherwise 0.42 when
    // selected and 0.10 when neither.
    val frost by animateFloatAsState(
        if (!focused && !pressed) {
            if (selected) .42f else .10f
        } else .66f,
        motion.fade(150), label = "choice-frost"
    )
    // White overlay strength for glass fast-liquid tiles: 0.06 when emphasized or pressed, 0.03
    // when only active, 0 otherwise.
    val flatFocusMotion by animateFloatAsState(
        if (!emphasized && !pressed) {
            if (active) .03f else 0f
        } else .06f,
        motion.fade(150),
        label = "glass-flat-focus",
    )
    // Needs nativeMaterial and no solid fill. Any one of liquid material, hovered, active or a
    // setting:/toggle: id is then enough. For example, a tile with id "toggle:x" on the outline
    // material still takes this path.
    val fastLiquidTile = nativeMaterial && !allowFocusFill && (
        liquidFill ||
            hovered ||
            active ||
            id.startsWith("setting:") ||
            id.startsWith("toggle:")
        )
    // The material surface receives emphasized as its focused flag, so a selected tile renders
    // like a focused one.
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
    // Ring thickness: 2dp when the focused shadow is on, otherwise 2.5dp for normal tiles and 3dp
    // for plain ones.
    val borderWidth = if (showFocusedShadow) 2.dp else if (!plain) 2.5.dp else 3.dp
    val focusRing = (nativeMaterial || showFocusedShadow) && focused && focusHighlight

    // Restarts when the page, id, page activity or shared return changes. The tile wants focus
    // only while the home navigator isn't moving, and then either as the page's remembered id
    // (with restoreFocus or a shared return) or through autoFocus when the page has no memory yet;
    // dialog ids autofocus regardless of memory. The check runs again after 45ms, so a move or
    // memory change during the wait cancels the request. runCatching swallows a requestFocus
    // failure.
    LaunchedEffect(page, id, pageActive, sharedReturn) {
        fun wantsFocus() = focusNavigator?.moving != true && (
            (restoreFocus || sharedReturn) && model.focusMemory[page] == id ||
                autoFocus && (model.focusMemory[page] == null || id.startsWith("dialog:"))
            )
        if (!pageActive || !wantsFocus()) return@LaunchedEffect
        delay(45)
        if (wantsFocus()) runCatching { focusToken.requestFocus() }
    }
    // Once a shared-return tile really holds focus on an active page, it waits one frame and then
    // reports the restored page and id to the shared media page's navigation.
    LaunchedEffect(page, id, pageActive, sharedReturn, hasFocus) {
        if (!pageActive || !sharedReturn || !hasFocus) return@LaunchedEffect
        withFrameNanos { }
        sharedPage?.navigation?.focusRestored(page, id)
    }
    // Placement coordinates go to the navigator only for tiles registered with a home section.
    val placement = if (focusNavigator != null && sourceSection != null) {
        Modifier.onPlaced { focusNavigator.placed(id, it) }
    } else {
        Modifier
    }
    // Order matters here. focusRequester, focusProperties and onFocusChanged come before
    // combinedClickable, whose focus target they act on and observe. The shared binding and caller
    // modifier wrap everything, including the clip and the drawing.
    Box(
        modifier
            .then(shared?.modifier ?: Modifier)
            .then(placement)
            .testTag(id)
            .focusRequester(focusToken)
            .focusProperties {
                // Tiles on an inactive page or with focusable off refuse focus, so the restore
                // effects above cannot land focus there.
                canFocus = pageActive && focusable
            }
            .onFocusChanged {
                hasFocus = it.isFocused
                // Reports to the bridge on every change. The boolean is true only when this node
                // itself is focused.
                bridge?.tileFocusChanged(id, focusToken, it.reportToTvNavigation(pageActive))
                if (it.isFocused) {
                    // With forgetFocus, or on an inactive page or one leaving or coming back (not
                    // yet or no longer the route), focus memory is left unchanged.
                    if (pageActive && !forgetFocus && (page.isEmpty() || page == key(model.route))) model.rememberFocus(page, id)
                    returningToTabs = false
                    onFocused()
                } else if (pageActive && !returningToTabs) {
                    onFocusLost()
                }
            }
            .then(materialSurface)
            .then(if (fastLiquidTile && !liquidFill) Modifier else Modifier.clip(shape))
            .drawWithCache {
                // The full-bounds outline is used for fills. The nested outline is inset by half
                // the stroke width because a stroke straddles its path, which keeps the whole ring
                // inside the clipped shape.
                val physicalOutline = shape.createOutline(size, layoutDirection, this)
                val physicalStrokeWidth = borderWidth.toPx()
                val nestedInset = physicalStrokeWidth / 2f
                val nestedOutline = shape.concentricInsetOutline(size, nestedInset, layoutDirection, this)
                // With a focus shadow the ring sits 6dp further inside, with a correspondingly smaller radius.
                val outline = if (showFocusedShadow) {
                    val inset = nestedInset + 6.dp.toPx()
                    // The radius comes from the top-left corner's x only, and a non-rounded
                    // outline counts as 0. At density 2 a 20dp corner gives 40px, minus 12px for
                    // 6dp, so 28px. A square tile's 0 is raised to the 12px minimum.
                    val currentRadius = (physicalOutline as? Outline.Rounded)?.roundRect
                        ?.topLeftCornerRadius?.x ?: 0f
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
                    // First match wins. Choice controls get the control colour at frost alpha.
                    // Fast liquid tiles get a white glow only when glass tile or glass controls
                    // apply. A resting native tile without solid fill gets no fill. Everything
                    // else gets the animated focus fill.
                    when {
                        choiceControls -> drawOutline(physicalOutline, paletteSource.control, alpha = frost)
                        fastLiquidTile -> if (glassTile || glassControls) {
                            drawOutline(physicalOutline, Color.White, alpha = flatFocusMotion)
                        }
                        nativeMaterial && !allowFocusFill && !emphasized && !active -> Unit
                        else -> drawOutline(physicalOutline, focusFill)
                    }
                    // The popup dimming layer goes under the content and is skipped for
                    // liquid-fill tiles.
                    if (popupOverlay != null && !liquidFill) {
                        drawOutline(physicalOutline, Color.Black, alpha = popupOverlay)
                    }
                    // Content is drawn between the fills and the ring, so the ring always sits on
                    // top of it.
                    drawContent()
                    // The native or shadow ring wins; the solid-fill ring draws only when that
                    // ring is off. It is accent-coloured on transparent materials and white
                    // otherwise.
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
                    // Consuming the release also resets the flag, so only the first release after
                    // a long click is swallowed.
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
                        // Set before the handler runs so the release of this same press is caught
                        // by the preview key handler.
                        keyHeld = true
                        longClick()
                    }
                },
                onClick = {
                    keyHeld = false
                    // The shared-media binding records the return trip before the page opens.
                    shared?.select?.invoke()
                    onClick()
                },
            ),
        contentAlignment = Alignment.Center
    ) {
        // Content sees the glass palette when one applies. Glass controls stay on once any
        // ancestor enabled them, the shared origin lets nested artwork publish its preview, and
        // icons learn the focus state.
        CompositionLocalProvider(
            LocalSunnyPalette provides surfacePalette,
            LocalGlassControls provides (LocalGlassControls.current || liquidFill),
            LocalSharedMediaImage provides shared?.origin,
            LocalIconFocus provides focused,
        ) { content(focused) }
    }
}


/**
 * Returns true only when this node itself is focused; focus held by a descendant alone gives false
 * in either mode.
 */
internal fun FocusState.reportToTvNavigation(enabled: Boolean): Boolean {
    val consumed = if (enabled) hasFocus else isFocused
    return consumed && isFocused
}

/**
 * Renders a pill-shaped button as a FocusTile that is 40dp tall when dense and 48dp otherwise. One
 * centred row holds the optional icon, the localized label, a text badge, a trailing slot, a dot
 * badge and a divider, all tinted from focus, danger and selection state. A disabled action can
 * neither take focus nor be clicked, because enabled becomes the tile's focusable flag.
 */
@Composable
fun Action(
    text: String,
    id: String? = null,
    selected: Boolean = false,
    enabled: Boolean = true,
    highlighted: Boolean = false,
    icon: String? = actionIcon(text),
    modifier: Modifier = Modifier,
    showBadge: Boolean = false,
    showDivider: Boolean = false,
    badge: String? = null,
    trailing: (@Composable (iconTint: Color) -> Unit)? = null,
    dense: Boolean = false,
    visible: Boolean = true,
    danger: Boolean = false,
    dialog: Boolean = false,
    rememberFocus: Boolean = true,
    initialFocus: Boolean = false,
    onClick: () -> Unit,
) {
    // Returning before FocusTile means no id is registered or remembered for a hidden action.
    if (!visible) return

    // The semantics label is built from text through uiText, while the id is the focus and test
    // key, so the two can differ.
    val description = uiText(text)

    val resolvedModifier =
        modifier
            .semantics {
                this.contentDescription = description
            }

    val shape = sunnyShape(28.dp)
    val palette = LocalSunnyPalette.current
    // A dialog action keeps its focus out of the page's registry and memory.
    val focusId = (if (dialog) "dialog:" else "action:") + (id ?: text)

    // A caller id is kept unless this is a dialog action and the id lacks the dialog prefix, in
    // which case the prefixed id is used. For example, dialog with id "ok" gives "dialog:ok", and
    // a non-dialog action with no id and text "Play" gives "action:Play".
    FocusTile(
        id = id?.takeIf { !dialog || it.startsWith("dialog:") } ?: focusId,
        modifier = resolvedModifier.height(if (dense) 40.dp else 48.dp),
        selected = selected || highlighted,
        autoFocus = initialFocus,
        shape = shape,
        restoreFocus = rememberFocus && !dialog,
        focusable = enabled,
        onClick = onClick,
        content = { focused ->
            Row(
                Modifier.align(Alignment.Center).padding(horizontal = if (dense) 12.dp else 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                // Focus colour takes priority over danger, and danger over selection or highlight.
                val ink = when {
                    focused -> palette.text
                    danger -> palette.danger
                    selected || highlighted -> palette.accent
                    else -> palette.secondary
                }
                if (icon != null) {
                    LineIcon(icon, ink, Modifier.size(if (dense) 19.dp else 22.dp))
                    Spacer(Modifier.width(8.dp))
                }
                // Shows the uiText result used for semantics, not the raw text.
                SunnyText(description, color = ink, fontSize = if (dense) 14.sp else 15.sp, maxLines = 1)

                if (badge != null) {
                    Spacer(Modifier.width(6.dp))

                    Box(
                        Modifier
                            .clip(sunnyShape(7.dp))
                            .background(
                                palette.accent.copy(0.13f),
                            )
                            .padding(
                                horizontal = 6.dp,
                                vertical = 1.dp,
                            ),
                    ) {
                        SunnyText(
                            badge,
                            color = palette.accent,
                            fontSize = 10.sp,
                        )
                    }
                }

                if (trailing != null) {
                    Spacer(Modifier.width(6.dp))

                    // The trailing slot gets the tint to use: text colour while focused, faint
                    // otherwise.
                    trailing(if (focused) palette.text else palette.faint)
                }

                if (showBadge) {
                    Spacer(Modifier.width(4.dp))

                    // A 7dp dot that turns text-coloured while focused and uses the live colour
                    // otherwise.
                    Box(
                        Modifier
                            .size(7.dp)
                            .clip(CircleShape)
                            .background(
                                if (focused) palette.text else palette.live,
                            ),
                    )
                }

                if (showDivider) {
                    Spacer(Modifier.width(10.dp))

                    Box(
                        Modifier
                            .size(1.dp, 18.dp)
                            .background(palette.edge),
                    )
                }
            }
        },
    )
}



/**
 * Shows one piece of artwork for a media entry by stepping through an ordered candidate list until
 * an image loads and, where a direction applies, has an acceptable orientation. Images load
 * through Coil only for media-server sources; otherwise the view shows the shared preview or,
 * unless plain, a gradient with the title. In strict banner mode it waits for a measured box,
 * requests a crop sized to that slot, and can fall back to an image of the opposite orientation
 * once all candidates are used up. The Coil listener advances the index and holds painters across
 * quality upgrades.
 */
@Composable
fun ArtworkView(
    item: MediaEntry,
    artwork: Artwork?,
    modifier: Modifier = Modifier,
    requestWidth: Int = 480,
    fit: Boolean = false,
    title: String = item.title,
    alignment: Alignment = Alignment.Center,
    candidates: List<Artwork>? = null,
    plain: Boolean = false,
    direction: Boolean? = null,
    onSelect: ((Artwork, Int) -> Unit)? = null,
) {
    val model = LocalAppModel.current
    val source = model.sources.firstOrNull { it.id == item.sourceId }
    val sharedImage = LocalSharedMediaImage.current
    val strictBannerArtwork = LocalStrictBannerArtwork.current
    // plain 视图未指定方向时按非横向处理
    val effectiveDirection = direction ?: if (plain) false else null
    // A plain view never borrows the shared transition preview.
    var sharedPreview = if (plain) {
        null
    } else {
        rememberSharedArtworkPreview(item, candidates)
    }
    // A preview whose own size fails the direction check is dropped, so it cannot become the
    // placeholder or the fallback image.
    if (
        sharedPreview != null &&
        effectiveDirection != null &&
        !ArtworkDirectionPolicy.accepts(
            sharedPreview.intrinsicWidth,
            sharedPreview.intrinsicHeight,
            effectiveDirection,
        )
    ) {
        sharedPreview = null
    }
    // The pool is the explicit artwork, then primary, thumb and backdrop, without duplicates.
    // Caller candidates replace the pool. In strict mode an empty list widens to the pool plus the
    // inherited primary and the native candidates. With a direction outside strict mode,
    // candidates of a known other direction are dropped and unknown ones kept; otherwise the list
    // is capped at 32. For example, a pool of [A, B] with A known as the wrong direction gives
    // [B].
    val bannerArtwork = remember(item, artwork, candidates, effectiveDirection, strictBannerArtwork) {
        val pool = listOfNotNull(artwork, item.primary, item.thumb, item.backdrop).distinct()
        val base = candidates ?: pool
        val ordered = (
            if (strictBannerArtwork && base.isEmpty()) {
                pool + listOfNotNull(item.inheritedPrimary) + item.nativeArtworkCandidates
            } else {
                base
            }
            ).distinct()
        if (effectiveDirection != null && !strictBannerArtwork) {
            ordered.filter { candidate ->
                val known = ArtworkDirectionPolicy.knownDirection(candidate)
                known == null || known == effectiveDirection
            }
        } else {
            ordered.distinct().take(32)
        }
    }
    // 非严格模式下指定方向时，过滤后的候选之后接上未过滤的原始候选作回落
    val displayArtwork = remember(artwork, item, candidates, bannerArtwork, direction, strictBannerArtwork) {
        // Keyed on the caller's direction rather than the effective one, so a plain view without a
        // direction gets no fallback tail. With bannerArtwork [B] and a pool of [A, B], the list
        // becomes [B, A, B].
        if (direction != null && !strictBannerArtwork) {
            bannerArtwork + (candidates ?: listOfNotNull(artwork, item.primary, item.thumb, item.backdrop).distinct())
        } else {
            bannerArtwork
        }
    }
    // Index into the display list that the listener raises by one per rejected or failed load. It
    // restarts at 0 whenever the item, source or candidate inputs change.
    val bannerIndexState = remember(item.key, source, artwork, candidates, plain, direction, strictBannerArtwork) {
        mutableIntStateOf(0)
    }
    val bannerIndex by bannerIndexState
    // Holds the first rejected strict-banner image and its painter, for use once the candidates
    // run out.
    val oppositeBannerArtworkState = remember(item.key, source, artwork, candidates, plain, direction, strictBannerArtwork) {
        mutableStateOf<OppositeBannerArtwork?>(null)
    }
    val oppositeBannerArtwork by oppositeBannerArtworkState
    // 严格横幅在候选耗尽后改显示反向图
    val showingOpposite = strictBannerArtwork && bannerIndex >= displayArtwork.size && oppositeBannerArtwork != null
    // The orientation is checked only while not showing the opposite image. Outside strict mode it
    // is also checked only while the index is within bannerArtwork, so the unfiltered tail is
    // accepted as it is; with bannerArtwork of size 1, index 1 gives false.
    val directional = effectiveDirection != null &&
        !showingOpposite &&
        (strictBannerArtwork || bannerIndex < bannerArtwork.size)
    // Null once the index runs past the list with no opposite image, which sends rendering to the
    // preview or title fallbacks.
    val selected = if (showingOpposite) {
        oppositeBannerArtwork?.art
    } else {
        displayArtwork.getOrNull(bannerIndex)
    }
    // The decoded aspect ratio that the listener stores after an upgrade; it resets with each new
    // selection.
    val selectedAspectRatioState = remember(item.key, source, selected, effectiveDirection, strictBannerArtwork, showingOpposite) {
        mutableStateOf<Float?>(null)
    }
    val selectedAspectRatio by selectedAspectRatioState
    // Passed to the listener as its upgrade-applied flag, so the quality ratio is evaluated at
    // most once per selection.
    val exhaustedState = remember(item.key, source, selected, effectiveDirection, strictBannerArtwork, showingOpposite) {
        mutableStateOf(false)
    }
    // In strict banner mode, a shared origin for this same item whose preview fails the direction
    // check has both its preview and its preview artwork cleared.
    SideEffect {
        if (
            strictBannerArtwork &&
            !showingOpposite &&
            effectiveDirection != null &&
            sharedImage != null &&
            sharedImage.itemKey == item.key
        ) {
            val preview = sharedImage.preview?.get()
            if (
                preview != null &&
                !ArtworkDirectionPolicy.accepts(preview.intrinsicWidth, preview.intrinsicHeight, effectiveDirection)
            ) {
                sharedImage.preview = null
                sharedImage.previewArtwork = null
            }
        }
    }
    // Painter kept on screen while a request reloads. It starts as the opposite image's painter
    // when that image is showing.
    val activePainterState = remember(item.key, source, selected, effectiveDirection, strictBannerArtwork, showingOpposite) {
        mutableStateOf<Painter?>(if (showingOpposite) oppositeBannerArtwork?.painter else null)
    }
    // Shown instead of a rejected image when no painter is held.
    val transparent = remember { ColorPainter(Color.Transparent) }
    // A one-slot plain array that the transform writes the rejected painter into. Writing it
    // triggers no recomposition, and the listener wraps it into the opposite image.
    val painters = remember(item.key, source, selected, effectiveDirection, strictBannerArtwork, showingOpposite) {
        arrayOfNulls<Painter?>(1)
    }
    val boxSizeState = remember { mutableStateOf(IntSize.Zero) }
    var boxSize by boxSizeState
    // Remembered so onSizeChanged keeps receiving the same lambda instance across recompositions.
    val updateBoxSize = remember { { size: IntSize -> boxSize = size } }
    Box(
        modifier
            .onSizeChanged(updateBoxSize)
            .background(if (plain) SunnyColors.background else SunnyColors.surface),
        contentAlignment = Alignment.Center,
    ) {
        // Strict mode waits for a non-zero box, because the crop size is computed from the slot
        // dimensions.
        if (
            selected != null &&
            source != null &&
            source.isMediaServer &&
            (!strictBannerArtwork || boxSize != IntSize.Zero)
        ) {
            val media = remember(source) { model.app.media(source) }
            val view = LocalView.current
            val pixelsPerDp = LocalDensity.current.density
            val lean = model.app.lean(model.settings)
            // Server width from the policy, using the requested width, screen density, quality
            // setting, lean mode and the host view's size.
            val serverWidth = ArtworkRequestPolicy.width(
                requestedWidth = requestWidth,
                density = pixelsPerDp,
                highQuality = model.settings.highQualityArtwork,
                lean = lean,
                viewWidth = view.width,
                viewHeight = view.height,
            )
            // Crops are requested only in strict mode. A measured ratio from the listener takes
            // priority over the artwork's own ratio, and an opposite crop is allowed only once
            // that ratio is known.
            val crop = if (strictBannerArtwork) {
                ArtworkRequestPolicy.bannerCropSize(
                    legacyWidth = serverWidth,
                    slotWidth = boxSize.width,
                    slotHeight = boxSize.height,
                    portrait = effectiveDirection!!,
                    lean = lean,
                    aspectRatio = selectedAspectRatio ?: selected.aspectRatio,
                    allowOpposite = showingOpposite && selectedAspectRatio != null,
                )
            } else {
                null
            }
            val displayWidth = crop?.width ?: serverWidth
            val context = LocalContext.current
            // Lean mode turns the crossfade off entirely.
            val fadeDuration = if (lean) 0 else LocalMotion.current.duration(300)
            val hasArtworkAction = onSelect != null
            val imageRequest = remember(
                selected,
                serverWidth,
                crop,
                source,
                fadeDuration,
                fit,
                item.type,
                sharedPreview,
                hasArtworkAction,
                plain,
                direction,
                strictBannerArtwork,
            ) {
                // Crops get a memory key from the crop policy, other requests a width-based key.
                // The crop disk key is built only from source, artwork and server width, so
                // different crops of one server image share a disk entry but not a memory entry.
                val cacheKey = crop?.let {
                    BannerArtworkPolicy.cropCacheKey(source.id, selected, it, effectiveDirection!!)
                } ?: ArtworkRequestPolicy.cacheKey(source.id, selected, displayWidth, direction)
                ImageRequest.Builder(context)
                    .data(media.imageUrl(selected, crop?.serverWidth ?: displayWidth))
                    .size(crop?.width ?: displayWidth, crop?.height ?: ArtworkRequestPolicy.height(selected, item.type, displayWidth, fit, direction))
                    .precision(Precision.INEXACT)
                    .also { builder ->
                        crop?.let { builder.scale(Scale.FILL) }
                    }
                    .memoryCacheKey(cacheKey)
                    .diskCacheKey(
                        crop?.let { BannerArtworkPolicy.encodedCacheKey(source.id, selected, it.serverWidth) }
                            ?: cacheKey,
                    )
                    .apply {
                        // The width travels as a request parameter that is left out of the memory
                        // cache key. It is attached only when a listener needs it, either an
                        // onSelect callback or the strict upgrade check.
                        if (hasArtworkAction || strictBannerArtwork) {
                            setParameter("sunnytv.artworkWidth", crop?.serverWidth ?: displayWidth, memoryCacheKey = null)
                        }
                    }
                    .placeholder(sharedPreview)
                    .error(sharedPreview)
                    .crossfade(if (plain) 0 else fadeDuration)
                    .build()
            }
            // Keying on the selection gives each candidate its own AsyncImage, so painter state
            // from a previous candidate is not reused.
            key(selected, directional, effectiveDirection, strictBannerArtwork) {
                AsyncImage(
                    model = imageRequest,
                    contentDescription = item.title,
                    imageLoader = model.app.images(source),
                    modifier = Modifier.fillMaxSize(),
                    transform = remember(directional, effectiveDirection, activePainterState, transparent, painters) {
                        { state: AsyncImagePainter.State ->
                            artworkViewStateTransform(directional, effectiveDirection, transparent, activePainterState, painters, state)
                        }
                    },
                    onState = remember(
                        directional,
                        effectiveDirection,
                        strictBannerArtwork,
                        activePainterState,
                        oppositeBannerArtworkState,
                        selected,
                        painters,
                        bannerIndexState,
                        showingOpposite,
                        crop,
                        exhaustedState,
                        serverWidth,
                        lean,
                        selectedAspectRatioState,
                        sharedImage,
                        item,
                        onSelect,
                    ) {
                        { state: AsyncImagePainter.State ->
                            artworkViewStateListener(
                                directional,
                                effectiveDirection,
                                strictBannerArtwork,
                                selected,
                                painters,
                                showingOpposite,
                                crop,
                                serverWidth,
                                lean,
                                sharedImage,
                                activePainterState,
                                oppositeBannerArtworkState,
                                bannerIndexState,
                                exhaustedState,
                                boxSizeState,
                                selectedAspectRatioState,
                                item,
                                onSelect,
                                state,
                            )
                        }
                    },
                    alignment = alignment,
                    contentScale = if (fit) ContentScale.Fit else ContentScale.Crop,
                )
            }
        } else if (sharedPreview != null) {
            // Reached for non-server sources or with nothing selected, and shows the shared
            // preview as it is.
            AsyncImage(
                model = sharedPreview,
                contentDescription = item.title,
                modifier = Modifier.fillMaxSize(),
                alignment = alignment,
                contentScale = if (fit) ContentScale.Fit else ContentScale.Crop,
            )
        } else if (!plain) {
            // Placeholder used when there is no image at all: a diagonal gradient with the title
            // in up to three lines.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.linearGradient(
                            listOf(SunnyColors.surfaceRaised, SunnyColors.background),
                        ),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                SunnyText(
                    title,
                    modifier = Modifier.padding(20.dp),
                    color = SunnyColors.secondary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                )
            }
        }
    }
}


/**
 * These one-line accessors read or write the value of a state holder passed in by ArtworkView.
 */
private fun artworkViewCount(state: MutableIntState): Int =
    state.intValue

private fun artworkViewOppositeBanner(state: MutableState<OppositeBannerArtwork?>): OppositeBannerArtwork? =
    state.value

private fun artworkViewRatio(state: MutableState<Float?>): Float? =
    state.value

private fun artworkViewApplied(state: MutableState<Boolean>): Boolean =
    state.value

private fun setArtworkViewApplied(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun artworkViewPainter(state: MutableState<Painter?>): Painter? =
    state.value

private fun artworkViewSize(state: MutableState<IntSize>): IntSize =
    state.value

private fun setArtworkViewSize(state: MutableState<IntSize>, value: IntSize) {
    state.value = value
}

private fun setArtworkViewCount(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setArtworkViewOppositeBanner(state: MutableState<OppositeBannerArtwork?>, value: OppositeBannerArtwork?) {
    state.value = value
}

private fun setArtworkViewPainter(state: MutableState<Painter?>, value: Painter?) {
    state.value = value
}

private fun setArtworkViewRatio(state: MutableState<Float?>, value: Float?) {
    state.value = value
}

/**
 * Adjusts each Coil state before it is drawn. A success that fails the orientation check shows the
 * held painter or the transparent one, and its real painter is stored in slot 0. Loading and error
 * states show the held painter when one exists, keeping the previous image visible instead of the
 * request's placeholder or error image.
 */
private fun artworkViewStateTransform(
    checkDirection: Boolean,
    isBanner: Boolean?,
    fallbackPainter: ColorPainter,
    painterState: MutableState<Painter?>,
    previousPainterHolder: Array<Painter?>,
    state: AsyncImagePainter.State,
): AsyncImagePainter.State = when {
    checkDirection && state is AsyncImagePainter.State.Success &&
        !ArtworkDirectionPolicy.accepts(
            state.result.drawable.intrinsicWidth,
            state.result.drawable.intrinsicHeight,
            isBanner!!,
        ) -> {
        state.copy(painter = artworkViewPainter(painterState) ?: fallbackPainter).also {
            previousPainterHolder[0] = state.painter
        }
    }

    state is AsyncImagePainter.State.Loading -> artworkViewPainter(painterState)
        ?.let { state.copy(painter = it) }
        ?: state

    state is AsyncImagePainter.State.Error -> artworkViewPainter(painterState)
        ?.let { state.copy(painter = it) }
        ?: state

    else -> state
}

/**
 * Reacts to load results for the selected artwork. A rejected orientation may become the opposite
 * fallback and otherwise moves the index on. An accepted image clears a stale fallback, may start
 * a one-time quality upgrade, publishes itself as the shared preview and reports its width. Errors
 * move the index on only when no painter is held. The failed-count and upgrade-applied holders are
 * ArtworkView's banner index and exhausted flag.
 */
private fun artworkViewStateListener(
    checkDirection: Boolean,
    isBanner: Boolean?,
    allowOppositeFallback: Boolean,
    artwork: Artwork,
    previousPainterHolder: Array<Painter?>,
    isOppositeFallback: Boolean,
    requestedCropSize: ArtworkRequestPolicy.CropSize?,
    upgradeIndex: Int,
    preferSmallImage: Boolean,
    sharedOrigin: SharedMediaOrigin?,
    painterState: MutableState<Painter?>,
    oppositeBannerState: MutableState<OppositeBannerArtwork?>,
    failedCountState: MutableIntState,
    upgradeRatioAppliedState: MutableState<Boolean>,
    viewSizeState: MutableState<IntSize>,
    upgradeRatioState: MutableState<Float?>,
    entry: MediaEntry,
    onArtworkWidthResolved: ((Artwork, Int) -> Unit)?,
    state: AsyncImagePainter.State,
) {
    when (state) {
        is AsyncImagePainter.State.Success -> {
            if (checkDirection && !ArtworkDirectionPolicy.accepts(
                    state.result.drawable.intrinsicWidth,
                    state.result.drawable.intrinsicHeight,
                    isBanner!!,
                )
            ) {
                // Only the first rejected image with a positive size becomes the opposite
                // fallback, and only while nothing is held, in strict mode.
                if (
                    allowOppositeFallback &&
                    artworkViewPainter(painterState) == null &&
                    artworkViewOppositeBanner(oppositeBannerState) == null &&
                    state.result.drawable.intrinsicWidth > 0 &&
                    state.result.drawable.intrinsicHeight > 0
                ) {
                    setArtworkViewOppositeBanner(
                        oppositeBannerState,
                        OppositeBannerArtwork(artwork, previousPainterHolder[0]),
                    )
                }
                // While a painter is held, a rejection leaves the index where it is.
                if (artworkViewPainter(painterState) == null) {
                    setArtworkViewCount(failedCountState, artworkViewCount(failedCountState) + 1)
                }
                return
            }
            // An accepted regular candidate makes any stored opposite fallback unnecessary.
            if (!isOppositeFallback && artworkViewOppositeBanner(oppositeBannerState) != null) {
                setArtworkViewOppositeBanner(oppositeBannerState, null)
            }
            // Evaluate the banner quality ratio once per view; a non-null ratio
            // promotes the loaded painter and marks the upgrade as applied.
            val ratio = if (requestedCropSize != null && !artworkViewApplied(upgradeRatioAppliedState)) ArtworkRequestPolicy.bannerQualityRatio(
                current = requestedCropSize,
                legacyWidth = upgradeIndex,
                slotWidth = artworkViewSize(viewSizeState).width,
                slotHeight = artworkViewSize(viewSizeState).height,
                portrait = isBanner!!,
                lean = preferSmallImage,
                decodedWidth = state.result.drawable.intrinsicWidth,
                decodedHeight = state.result.drawable.intrinsicHeight,
                isSampled = state.result.isSampled,
                allowOpposite = isOppositeFallback,
            ) else null
            // Storing the ratio changes the crop ArtworkView computes, which builds a new request.
            // The held painter and the applied flag are not keyed on the ratio, so they survive
            // that reload and the ratio is not evaluated again.
            if (ratio != null) {
                setArtworkViewPainter(painterState, state.painter)
                setArtworkViewApplied(upgradeRatioAppliedState, true)
                setArtworkViewRatio(upgradeRatioState, ratio)
            } else if (artworkViewApplied(upgradeRatioAppliedState) || isOppositeFallback) {
                // The requested crop width has loaded, so the held painter is no longer needed.
                if (
                    state.result.request.parameters.value<Any>("sunnytv.artworkWidth") ==
                        requestedCropSize?.serverWidth
                ) {
                    setArtworkViewPainter(painterState, null)
                    // When showing the opposite image, its stored painter copy is dropped as well.
                    if (isOppositeFallback && artworkViewOppositeBanner(oppositeBannerState)?.painter != null) {
                        setArtworkViewOppositeBanner(
                            oppositeBannerState,
                            artworkViewOppositeBanner(oppositeBannerState)?.copy(painter = null),
                        )
                    }
                }
            }
            // The preview is published only to an origin for this same entry. It is held weakly,
            // so the origin does not keep the drawable alive.
            val sharedTarget = sharedOrigin
                ?.takeIf { it.itemKey == entry.key }
            sharedTarget?.let {
                it.preview = WeakReference(state.result.drawable)
                it.previewArtwork = artwork
            }
            // Present only on requests that carried the width parameter, that is, with onSelect
            // set or in strict mode.
            val upgradedWidth = state.result.request.parameters.value<Int>("sunnytv.artworkWidth")
            if (upgradedWidth != null) onArtworkWidthResolved?.invoke(artwork, upgradedWidth)
        }

        is AsyncImagePainter.State.Error -> {
            if (artworkViewPainter(painterState) == null) {
                setArtworkViewCount(failedCountState, artworkViewCount(failedCountState) + 1)
            }
        }

        else -> Unit
    }
}

/**
 * A section heading that takes the full width, with a clickable Action when a handler is given or
 * plain secondary text otherwise. A blank action text with a handler falls back to the default
 * label, and the action id is "more:" followed by the title.
 */
@Composable
fun SectionTitle(title: String, actionText: String = "", onAction: (() -> Unit)? = null) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 20.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        SunnyText(title, Modifier.weight(1f), SunnyColors.text, 19.sp, fontWeight = FontWeight.SemiBold)
        if (onAction != null) {
            Action(
                text = actionText.ifBlank { "查看全部  ›" },
                id = "more:$title",
                onClick = onAction
            )
        } else if (actionText.isNotBlank()) {
            SunnyText(actionText, color = SunnyColors.secondary, fontSize = 12.sp)
        }
    }
}


/**
 * Shows a 240dp-wide library card: a 16:9 focus tile with the library artwork requested at 420
 * width, followed by a one-line title without marquee or localization.
 */
@Composable
fun LibraryCard(item:MediaEntry,modifier:Modifier=Modifier,onLongClick:(()->Unit)?=null,onClick:()->Unit){Column(Modifier.width(240.dp)){FocusTile("library:${item.key}",modifier.fillMaxWidth().aspectRatio(16f/9f),focusable=true,onLongClick=onLongClick,onClick=onClick,sharedMedia=item){ArtworkView(item,MediaLogic.libraryArtwork(item),Modifier.fillMaxSize(),requestWidth=420,fit=false)};SunnyText(item.title,Modifier.padding(top=8.dp),SunnyColors.text,15.sp,maxLines=1,marquee=false,localize=false)}}

/**
 * Shows the rating with one decimal, for example 8.04 as "★ 8.0". The badge uses white text on
 * translucent black when the background luminance is below 0.3, and black on translucent white
 * otherwise.
 */
@Composable
fun PosterRatingBadge(rating:Double,modifier:Modifier=Modifier){val dark=SunnyColors.background.luminance()<0.3f;SunnyText("★ ${"%.1f".format(rating)}",modifier.testTag("poster:rating").clip(sunnyShape(6.dp)).background((if(dark)Color.Black else Color.White).copy(alpha=if(dark)0.65f else 0.82f)).padding(horizontal=6.dp,vertical=3.dp),if(dark)Color.White else Color.Black,10.sp)}


// Media card: a focusable tile with artwork, badges and a progress bar,
// followed by the title and subtitle.
@Composable
fun MediaCard(
    item: MediaEntry,
    wide: Boolean = false,
    requestFocus: Boolean = false,
    onFocused: () -> Unit = {},
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
    focusKey: String = "media:${item.key}",
    modifier: Modifier = Modifier,
) {
    // Without an explicit long-click action, a long press opens the item's action menu.
    val model = LocalAppModel.current
    // Without an explicit long-click action the item's action menu is shown.
    val longClickAction = onLongClick ?: { model.showItemActions(item) }
    // Wide cards are 240dp and 16:9; portrait cards are 132dp and 2:3, use the poster candidates,
    // and require the portrait direction.
    Column(Modifier.width(if (wide) 240.dp else 132.dp)) {
        FocusTile(
            id = focusKey,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(if (wide) 16f / 9f else 2f / 3f)
                .then(modifier),
            autoFocus = requestFocus,
            onFocused = onFocused,
            onLongClick = longClickAction,
            onClick = onClick,
            sharedMedia = item,
        ) { _ ->
            ArtworkView(
                item,
                if (wide) MediaLogic.wideArtwork(item) else item.primary,
                Modifier.fillMaxSize(),
                requestWidth = if (wide) 640 else 400,
                candidates = if (wide) null else PortraitArtworkPolicy.poster(item),
                direction = if (wide) null else true,
            )
            // A scrim that darkens toward the bottom, drawn over the artwork and beneath the
            // badges and progress bar.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color.Black.copy(alpha = 0.1f), Color.Black.copy(alpha = 0.5f)),
                        ),
                    ),
            )
            // The rating badge appears only for a positive rating.
            if (item.rating > 0) {
                PosterRatingBadge(item.rating, Modifier.align(Alignment.TopStart).padding(8.dp))
            }
            if (item.played) SunnyText("已看", Modifier.align(Alignment.TopEnd).padding(8.dp), SunnyColors.accent, 10.sp)
            // The progress bar needs both a positive position and a positive duration. It is a
            // faint full-width track with an accent fill whose fraction comes from the progress
            // helper.
            if (item.positionMs > 0 && item.durationMs > 0) {
                Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(3.dp).background(Color.White.copy(.15f)))
                Box(
                    Modifier.align(Alignment.BottomStart).fillMaxWidth(MediaLogic.progress(item.positionMs, item.durationMs)).height(3.dp).background(SunnyColors.accent),
                )
            }
        }
        SunnyText(
            item.title,
            Modifier.padding(top = 9.dp),
            SunnyColors.text,
            14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Only wide cards with a positive position add the remaining minutes after the subtitle.
        val subtitle = if (wide && item.positionMs > 0) {
            "${item.subtitle} · 剩余 ${MediaLogic.remainingMinutes(item.positionMs, item.durationMs)} 分钟"
        } else {
            item.subtitle
        }
        SunnyText(
            subtitle,
            Modifier.padding(top = 3.dp),
            SunnyColors.secondary,
            11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}


// A titled row of media items. Nothing is drawn when the list is empty.
@Composable
fun MediaShelf(
    title: String,
    list: List<MediaEntry>,
    enabled: Boolean = false,
    onFocus: (MediaEntry) -> Unit = {},
    focusRequester: FocusRequester? = null,
    onClick: (MediaEntry) -> Unit,
    horizontalPadding: Dp = 0.dp,
    modifier: Modifier = Modifier,
    focusPrefix: String = "media",
) {
    if (list.isEmpty()) return
    Column {
        if (horizontalPadding > 0.dp) {
            Box(modifier = Modifier.padding(start = horizontalPadding)) {
                SectionTitle(title)
            }
        } else {
            SectionTitle(title)
        }
        // With horizontal padding, that padding applies on both sides, 22dp applies vertically,
        // and clipping is off. With no padding, 22dp applies on every side and the row clips. For
        // example, 48dp gives PaddingValues(48, 22, 48, 22).
        StableLazyRow(
            modifier = Modifier.fillMaxWidth().focusGroup(),
            contentPadding = if (horizontalPadding > 0.dp) {
                PaddingValues(horizontalPadding, 22.dp, horizontalPadding, 22.dp)
            } else {
                PaddingValues(22.dp, 22.dp)
            },
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            clipToPadding = horizontalPadding <= 0.dp,
        ) {
            // Items are keyed by entry key. The focus prefix lets the same entry appear in two
            // shelves under distinct ids, and only the first card carries the external focus
            // requester.
            itemsIndexed(list, key = { _, entry -> entry.key }) { index, entry ->
                MediaCard(
                    item = entry,
                    wide = enabled,
                    onFocused = { onFocus(entry) },
                    onClick = { onClick(entry) },
                    focusKey = "$focusPrefix:${entry.key}",
                    modifier = if (index == 0 && focusRequester != null) modifier.focusRequester(focusRequester) else modifier,
                )
            }
        }
    }
}

// A message with a description and an optional action button.
@Composable
fun EmptyState(title: String, description: String, actionText: String? = null, onAction: () -> Unit = {}) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 36.dp), verticalArrangement = Arrangement.spacedBy(15.dp)) {
        SunnyText(title, color = SunnyColors.text, fontSize = 32.sp, fontWeight = FontWeight.SemiBold)
        SunnyText(description, color = SunnyColors.secondary, fontSize = 15.sp, lineHeight = 24.sp)
        // The action is always highlighted and shows only when action text is given.
        if (actionText != null) Action(actionText, highlighted = true, onClick = onAction)
    }
}


/**
 * Shows an item's title as a logo image when the item has a logo and a known source, or as bold
 * two-line text otherwise. The text stays visible and crossfades out while the logo fades in on
 * success, and a failed logo load switches back to the text-only branch. The box reserves a fixed
 * height so the layout does not jump when the logo arrives.
 */
@Composable
fun MediaTitle(
    item: MediaEntry,
    fontSize: TextUnit = 40.sp,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.CenterStart,
) {
    val model = LocalAppModel.current
    val source = model.sources.firstOrNull { it.id == item.sourceId }
    val art = item.logo
    // Both flags reset when the item or logo changes, so a new logo gets a fresh attempt.
    var logoReady by remember(item.key, art) { mutableStateOf(false) }
    var logoFailed by remember(item.key, art) { mutableStateOf(false) }
    val context = LocalContext.current
    val motionScheme = LocalMotion.current

    // Without a logo, a known source, or after the logo failed to load, show the plain title
    if (art == null || source == null || logoFailed) {
        SunnyText(
            text = item.title,
            modifier = modifier,
            color = SunnyColors.text,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
            lineHeight = fontSize * 1.2f,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        return
    }

    val density = LocalDensity.current
    // Width is 720px scaled by half the density, never below 720 and capped at 1440. Density 2
    // gives 720, density 3 gives 1080, and density 4.5 gives 1620, capped to 1440.
    val targetWidthPx = (720 * (density.density / 2f).coerceAtLeast(1f)).toInt().coerceAtMost(1440)
    // Requests a 3:1 box, so 720 wide asks for 240 tall. The cache keys include the width, so
    // different densities do not share entries.
    val request = remember(source.id, art, targetWidthPx) {
        ImageRequest.Builder(context)
            .data(model.app.media(source).imageUrl(art, targetWidthPx))
            .size(targetWidthPx, targetWidthPx / 3)
            .memoryCacheKey("${source.id}:${art.itemId}:Logo:${art.tag}:$targetWidthPx")
            .diskCacheKey("${source.id}:${art.itemId}:Logo:${art.tag}:$targetWidthPx")
            .crossfade(false)
            .build()
    }
    // Room for the text fallback at 2.4 times the font size, with 75dp as the minimum. At 40sp and
    // font scale 1 this is 96dp.
    val reservedHeight = with(density) { (fontSize * 2.4f).toDp() }.coerceAtLeast(75.dp)
    val logoAlpha by animateFloatAsState(
        targetValue = if (logoReady) 1f else 0f,
        animationSpec = motionScheme.fade(300),
        label = "title-logo",
    )

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(reservedHeight),
        contentAlignment = alignment,
    ) {
        // The text title fades out while the logo fades in
        if (logoAlpha < 1f) {
            SunnyText(
                text = item.title,
                modifier = Modifier.graphicsLayer { alpha = 1f - logoAlpha },
                color = SunnyColors.text,
                fontSize = fontSize,
                fontWeight = FontWeight.Bold,
                lineHeight = fontSize * 1.2f,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
        // Drawn even while loading, at the animated alpha. A load error sets the failed flag, and
        // the next composition returns the plain text branch.
        AsyncImage(
            model = request,
            contentDescription = item.title,
            imageLoader = model.app.images(source),
            contentScale = ContentScale.Fit,
            onSuccess = { logoReady = true },
            onError = { logoFailed = true },
            alignment = alignment,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = logoAlpha },
        )
    }
}

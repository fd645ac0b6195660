/*
 * Draws the focusable buttons of the player's control bar and the rows of its option lists.
 * PlayerControl is a 48 dp icon button whose text label animates in beside it, and PlayerGlyph
 * chooses what is drawn inside that button. PlayerOption is a full-width row with a fixed icon
 * lane and a label that can wrap. Both public composables keep focus in local state and use it to
 * switch colour, border, scale and label visibility. Each can also pull focus to itself once it
 * has been laid out while the window has focus, retrying for at most ten frames.
 */
package io.github.dalranor.sunnytv.feature.player

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.LocalTextStyle
import io.github.dalranor.sunnytv.feature.ui.LineIcon
import io.github.dalranor.sunnytv.feature.ui.LocalIconFocus
import io.github.dalranor.sunnytv.feature.ui.LocalMotion
import io.github.dalranor.sunnytv.feature.ui.LocalNativeAppearance
import io.github.dalranor.sunnytv.feature.ui.SunnyColors
import io.github.dalranor.sunnytv.feature.ui.SunnyText
import io.github.dalranor.sunnytv.feature.ui.uiText

/**
 * Icon button for the player bar. Focus comes from the clickable focus target, and the label is
 * shown while that target is focused. When selected is true, the button requests focus as soon as
 * it is attached and the window is focused.
 */
@Composable
fun PlayerControl(
    label: String,
    icon: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    strong: Boolean = false,
    badge: String? = null,
    active: Boolean = false,
    visible: Boolean = true,
    compact: Boolean = false,
    tag: String = icon,
    onClick: () -> Unit,
) {
    val accessibilityLabel = uiText(label)
    val focusRequester = remember { FocusRequester() }
    val interaction = remember { MutableInteractionSource() }
    var focused by remember { mutableStateOf(false) }
    val motion = LocalMotion.current
    val buttonSize = 48.dp
    // Focus or active state wins and paints the icon in the accent colour. Otherwise the icon is
    // white at 0.96 alpha when strong and at 0.84 alpha when not.
    val iconColor = if (focused || active) SunnyColors.accent else Color.White.copy(alpha = if (strong) 0.96f else 0.84f)
    var attached by remember { mutableStateOf(false) }
    val appIsFocused = LocalWindowInfo.current.isWindowFocused
    // The effect restarts whenever selected, attached or window focus changes. Each try first
    // waits one frame and then requests focus. An exception counts as a failed try, and the loop
    // returns on the first success, so there are at most ten requests.
    LaunchedEffect(selected, attached, appIsFocused) { if (selected && attached && appIsFocused) repeat(10) { withFrameNanos {}; if (runCatching { focusRequester.requestFocus() }.getOrDefault(false)) return@LaunchedEffect } }
    // onGloballyPositioned flips attached after the first layout, which keeps the focus effect
    // from firing earlier. focusRequester and onFocusChanged sit before clickable so they bind to
    // the focus target that clickable adds. The null indication leaves focus feedback to the
    // colour and label changes.
    val buttonSemantics = Modifier
        .size(buttonSize)
        .testTag("player:$tag")
        .semantics(mergeDescendants = false) { contentDescription = accessibilityLabel }
        .onGloballyPositioned { attached = true }
        .focusRequester(focusRequester)
        .onFocusChanged { focused = it.isFocused }
        .clickable(interactionSource = interaction, indication = null, onClick = onClick)
    // The caller's modifier is applied first, so its padding or offsets wrap the fixed 48 dp
    // button.
    Box(
        modifier = modifier.then(buttonSemantics),
        contentAlignment = Alignment.Center,
    ) {
        // Publishes the focus state to the composables drawn inside the glyph.
        CompositionLocalProvider(LocalIconFocus provides focused) {
            PlayerGlyph(icon, iconColor, badge, strong)
        }
        // The "subtitle-timing" control keeps its label up even without focus, but visible = false
        // hides every label. In compact mode the label sits 56 dp below the top (48 + 8), so just
        // under the button. Otherwise it is lifted 39 dp above the button.
        androidx.compose.animation.AnimatedVisibility(
            visible = (focused || icon == "subtitle-timing") && visible,
            modifier = Modifier
                .align(if (compact) Alignment.TopCenter else Alignment.TopCenter)
                .offset(y = if (compact) buttonSize + 8.dp else (-39).dp),
            enter = fadeIn(animationSpec = motion.fade(150)) + scaleIn(animationSpec = motion.spring(), initialScale = 0.94f),
            exit = fadeOut(animationSpec = motion.fade(120)) + scaleOut(animationSpec = motion.spring(), targetScale = 0.96f),
        ) {
            // Unbounded wrapContentSize lets a long single-line label grow wider than the 48 dp
            // button instead of being clipped to it.
            SunnyText(
                text = label,
                modifier = Modifier
                    .wrapContentSize(unbounded = true)
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
        }
    }
}

/**
 * Picks the drawing for an icon key. Speed gets a text badge, quality and frame get auto-sized
 * text, and every other key uses LineIcon. Rewind and forward also get a number overlay.
 */
@Composable
private fun PlayerGlyph(icon: String, color: Color, badge: String?, emphasis: Boolean) {
    // For example, "play" with emphasis is 34 dp and without it 28 dp. An unlisted key such as
    // "audio" gets 30 dp or 25 dp.
    val glyphSize = when (icon) {
        "previous", "rewind", "forward", "next" -> 28.dp
        "play", "pause" -> if (emphasis) 34.dp else 28.dp
        else -> if (emphasis) 30.dp else 25.dp
    }
    // Quality and frame ignore glyphSize and use a wider 40 × 32 dp box so their text fits.
    Box(modifier = Modifier.then(if (icon == "quality" || icon == "frame") Modifier.width(40.dp).height(32.dp) else Modifier.size(glyphSize)).testTag("player:glyph:$icon"), contentAlignment = Alignment.Center) {
        when (icon) {
            "speed" -> SunnyText(badge ?: "1.0x", color = color, fontSize = 9.5.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
            "quality", "frame" -> {
                // A non-null badge replaces the default label for each key.
                val remoteText = uiText(badge ?: if (icon == "quality") "原画" else "适应")
                // With softWrap off and step-based auto-size, the text shrinks from 13 sp toward 6
                // sp in 0.5 sp steps until one line fits the 40 dp width.
                BasicText(remoteText, modifier = Modifier.fillMaxWidth(), style = LocalTextStyle.current.copy(color = color, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.sp, textAlign = TextAlign.Center, lineHeight = TextUnit.Unspecified), softWrap = false, maxLines = 1, autoSize = TextAutoSize.StepBased(6.sp, 13.sp, 0.5.sp))
            }
            else -> LineIcon(icon, color, Modifier.fillMaxSize())
        }
        // The number is drawn centred on top of the line icon and defaults to "10" when there is
        // no badge.
        if (icon == "rewind" || icon == "forward") {
            SunnyText(
                text = badge ?: "10",
                color = color,
                fontSize = 9.5.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}

/**
 * Selectable row for the player's option lists. A disabled row ignores clicks and never takes
 * focus automatically.
 */
@Composable
fun PlayerOption(label: String, selected: Boolean = false, autoFocus: Boolean = false, modifier: Modifier = Modifier, enabled: Boolean = true, icon: String = "audio", onClick: () -> Unit) {
    // Under the "outline" and "neon" materials, every row keeps a 1 dp border even when unfocused.
    var focused by remember { mutableStateOf(false) }; val quiet = LocalNativeAppearance.current.material in setOf("outline", "neon")
    val focusRequester = remember { FocusRequester() }; val interaction = remember { MutableInteractionSource() }; val motion = LocalMotion.current
    // A focused row grows by 1.2 % on a spring.
    val scale by animateFloatAsState(if (focused) 1.012f else 1f, animationSpec = motion.spring(), label = "player-option-scale")
    var attached by remember { mutableStateOf(false) }; val appIsFocused = androidx.compose.ui.platform.LocalWindowInfo.current.isWindowFocused
    // Uses the same ten-frame focus retry as PlayerControl, gated by autoFocus and enabled.
    LaunchedEffect(autoFocus, enabled, attached, appIsFocused) { if (autoFocus && enabled && attached && appIsFocused) repeat(10) { withFrameNanos {}; if (runCatching { focusRequester.requestFocus() }.getOrDefault(false)) return@LaunchedEffect } }
    // The scale is applied in graphicsLayer, so the 1.012 growth changes only drawing, not layout.
    // The focused border is 2.5 dp, and otherwise a 1 dp border is used where one is drawn.
    // Padding comes after clickable, so the whole padded row stays the click target.
    Row(
        modifier = modifier.fillMaxWidth().graphicsLayer { scaleX = scale; scaleY = scale }.onGloballyPositioned { attached = true }
            .focusRequester(focusRequester).onFocusChanged { focused = it.isFocused }
            .background(if (focused) SunnyColors.accent.copy(alpha = 0.1f) else if (selected) SunnyColors.accent.copy(alpha = 0.1f) else Color.White.copy(alpha = 0.045f), RoundedCornerShape(14.dp))
            .then(if (focused || quiet) Modifier.border(if (focused) 2.5.dp else 1.dp, if (focused) SunnyColors.accent else if (selected) SunnyColors.accent.copy(alpha = 0.55f) else Color.White.copy(alpha = 0.08f), RoundedCornerShape(14.dp)) else Modifier)
            .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Fixed-size leading icon lane; shows a check mark when the option is selected.
        val trailingIcon = if (selected) "check" else icon
        Box(Modifier.size(30.dp), contentAlignment = Alignment.Center) {
            // Passing focused into LineIcon lets the icon react to focus alongside the accent
            // colour.
            LineIcon(trailingIcon, if (focused || selected) SunnyColors.accent else Color.White.copy(alpha = 0.62f), Modifier.size(17.dp), focused)
        }
        SunnyText(
            label,
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            lineHeight = 20.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 3,
        )
    }
}

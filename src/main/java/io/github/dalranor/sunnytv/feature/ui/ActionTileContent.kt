/*
 * Lays out one action tile's content: a 20 dp icon slot followed by a text label that expands in
 * and collapses out horizontally. The slot shows either a caller-supplied leading composable or a
 * named line icon with an optional small circular badge in its lower-right corner. The caller
 * passes the tile's BoxScope and current focus state on each composition. Focus picks the content
 * color for non-primary tiles and, together with the flags, decides whether the label is shown.
 * ActionLabelContent draws the label itself.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import kotlin.Unit

internal class ActionTileContent(
    private val primary: Boolean,
    private val iconOnly: Boolean,
    private val alwaysShowLabel: Boolean,
    private val active: Boolean,
    private val collapseWhenIdle: Boolean,
    private val leading: (@Composable (Color) -> Unit)?,
    private val icon: String,
    private val secondaryIcon: String?,
    private val text: String,
) {
    @Composable
    operator fun invoke(
        focusTileScope: BoxScope,
        isFocused: Boolean,
    ) {
        // Primary tiles keep the text color even when focused; only non-primary tiles switch to
        // the accent color on focus.
        val contentColor = when {
            primary -> SunnyColors.text
            isFocused -> SunnyColors.accent
            else -> SunnyColors.text
        }
        val iconOnlyTile = iconOnly
        // The 20 dp icon slot plus 14 dp padding on each side is exactly the 48 dp minimum width,
        // so an icon-only tile measures 48 by 48 dp and a visible label widens the row beyond
        // that.
        Row(
            modifier = Modifier.height(48.dp).widthIn(min = 48.dp).padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.size(20.dp),
                contentAlignment = Alignment.Center,
            ) {
                val leadingContent = leading
                // When a leading composable is given, it replaces both the icon and the badge and
                // receives the computed content color.
                if (leadingContent != null) {
                    leadingContent(contentColor)
                } else {
                    LineIcon(
                        name = icon,
                        color = contentColor,
                        modifier = Modifier.fillMaxSize(),
                    )
                    val badge = secondaryIcon
                    if (badge != null) {
                        // The badge is pushed 4 dp right and down from the slot's bottom-end
                        // corner, so it overhangs the 20 dp slot. The near-opaque background disc
                        // sets it apart from the main icon.
                        Box(
                            modifier = Modifier.align(Alignment.BottomEnd).offset(x = 4.dp, y = 4.dp).size(
                                11.dp
                            ).clip(CircleShape).background(
                                SunnyColors.background.copy(alpha = 0.92f)
                            ),
                            contentAlignment = Alignment.Center,
                        ) {
                            LineIcon(
                                name = badge,
                                color = contentColor,
                                modifier = Modifier.size(8.dp),
                                compensateOptical = false,
                            )
                        }
                    }
                }
            }
            AnimatedVisibility(
                visible = !iconOnlyTile && (isFocused || alwaysShowLabel || active && !collapseWhenIdle),
                enter = expandHorizontally(LocalMotion.current.spring()) + fadeIn(
                    LocalMotion.current.fade(240),
                ),
                exit = shrinkHorizontally(LocalMotion.current.spring()) + fadeOut(
                    LocalMotion.current.fade(240),
                ),
                content = { ActionLabelContent(text)(this) },
            )
        }
    }
}

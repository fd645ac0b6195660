package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Because a focused node also has focus, this returns the same value as isFocused whether enabled
 * is true or false.
 */
internal fun FocusState.reportToTvNavigation(enabled: Boolean): Boolean {
    val consumed = if (enabled) hasFocus else isFocused
    return consumed && isFocused
}

@Composable
fun Action(
    text: String,
    contentDescription: String = text,
    selected: Boolean = false,
    enabled: Boolean = false,
    highlighted: Boolean = false,
    icon: String = actionIcon(text),
    modifier: Modifier = Modifier,
    showBadge: Boolean = false,
    showDivider: Boolean = false,
    badge: String? = null,
    trailing: (@Composable (iconTint: Color) -> Unit)? = null,
    dense: Boolean = false,
    visible: Boolean = true,
    onClick: () -> Unit,
) {
    val appModel = LocalAppModel.current

    // The semantics label is built from text through uiText, while the contentDescription
    // parameter goes to FocusTile separately, so the two can differ.
    val description = uiText(text)

    val resolvedModifier =
        modifier
            .semantics {
                this.contentDescription = description
            }

    val shape = sunnyShape(28.dp)

    FocusTile(
        contentDescription = contentDescription,
        modifier = resolvedModifier,
        highlighted = highlighted,
        enabled = enabled,
        shape = shape,
        useDefaultHeight = true,
        visible = visible,
        selected = selected,
        onClick = onClick,
        content = { focused ->
            Row(
                Modifier.padding(horizontal = if (dense) 12.dp else 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                Icon(
                    icon,
                    uiText(text),
                    when {
                        // Focus is checked first, so a focused action uses the focus text colour
                        // even when it is also selected or highlighted.
                        focused -> LocalTextTheme.current.focusText
                        selected || highlighted -> LocalSunnyPalette.current.accent
                        else -> LocalTextTheme.current.body
                    },
                    if (dense) 19.dp else 22.dp,
                )

                // Any non-null badge is drawn, including an empty string, which still gives the
                // tinted pill with its padding.
                if (badge != null) {
                    Spacer(Modifier.width(6.dp))

                    Box(
                        Modifier
                            .clip(sunnyShape(7.dp))
                            .background(
                                LocalSunnyPalette.current.accent.copy(0.13f),
                            )
                            .padding(
                                horizontal = 6.dp,
                                vertical = 1.dp,
                            ),
                    ) {
                        AppText(
                            badge,
                            LocalSunnyPalette.current.accent,
                            10.sp,
                        )
                    }
                }

                if (trailing != null) {
                    Spacer(Modifier.width(6.dp))

                    // The trailing slot gets its tint from the caller's focus state, so trailing
                    // content can match the icon's focused colour without reading focus itself.
                    val iconTint =
                        if (focused) {
                            LocalTextTheme.current.focusText
                        } else {
                            LocalTextTheme.current.weakText
                        }

                    trailing(iconTint)
                }

                if (showBadge) {
                    Spacer(Modifier.width(4.dp))

                    // The dot switches to the focus text colour when focused rather than keeping
                    // the live colour.
                    Box(
                        Modifier
                            .size(7.dp)
                            .clip(CircleShape)
                            .background(
                                if (focused) LocalTextTheme.current.focusText else LocalSunnyPalette.current.live,
                            ),
                    )
                }

                // The divider is a 1dp by 18dp bar with 10dp of space before it.
                if (showDivider) {
                    Spacer(Modifier.width(10.dp))

                    Box(
                        Modifier
                            .size(1.dp, 18.dp)
                            .background(LocalSunnyPalette.current.edge),
                    )
                }
            }
        },
    )
}

@Composable
fun IconButton(
    icon: String,
    contentDescription: String,
    selected: Boolean = false,
    size: Dp = 42.dp,
    showDot: Boolean = false,
    accent: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val bridge = LocalInputBridge.current

    // The corner radius scales with the button, so the default 42dp gives a 14dp radius.
    val shape = sunnyShape(size / 3)

    // Width and height both take size, so the tile is square. The default 42dp is under the 44dp
    // threshold below, which gives a 19dp icon.
    FocusTile(
        contentDescription = contentDescription,
        modifier = modifier,
        width = size,
        height = size,
        enabled = false,
        shape = shape,
        selected = selected,
        onClick = onClick,
        content = {
            Icon(
                icon,
                null,
                when {
                    // Focus takes priority over accent for the icon colour.
                    it -> LocalTextTheme.current.focusText
                    accent -> LocalSunnyPalette.current.accent
                    else -> LocalTextTheme.current.body
                },
                if (size < 44.dp) 19.dp else 22.dp,
            )

            if (showDot) {
                Box(
                    Modifier
                        .padding(8.dp)
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(
                            if (it) LocalTextTheme.current.focusText else LocalSunnyPalette.current.live,
                        ),
                )
            }
        },
    )
}

@Composable
fun Chip(
    text: String,
    trailing: String? = null,
    selected: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    // The description is set only when onClick is present, so a chip that cannot be clicked gets a
    // null description.
    Surface(
        contentDescription = onClick?.let { text },

        selected = selected,

        modifier = modifier,

        style = SunnySurfaceStyle.Action,

        shape = sunnyShape(999.dp),

        onClick = onClick,
    ) {
        // With a trailing label, the padding shrinks from 10 by 6dp to 8 by 4dp.
        Row(
            Modifier.padding(
                horizontal = if (trailing == null) 10.dp else 8.dp,
                vertical = if (trailing == null) 6.dp else 4.dp,
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppText(
                text,
                style = LocalType.current.chip,
            )

            if (trailing != null) {
                Spacer(Modifier.width(6.dp))

                AppText(
                    trailing,
                    style = LocalType.current.caption,
                )
            }
        }
    }
}

@Composable
fun TabSegment(
    tabs: List<UiTab>,
    selected: String,
    modifier: Modifier = Modifier,
    showMarks: Boolean = true,
    onSelect: (String) -> Unit,
) {
    val rowScroll = rememberScrollState()

    val markLookup =
        remember(tabs) {
            // If tab ids repeat, associate keeps the mark of the last tab with that id.
            tabs.associate { it.id to it.mark }
        }

    // Each tab is 32dp high, plus 2dp of padding above and below, which gives 36dp. That sits
    // inside the 34 to 36dp required range. An empty tab list still gets the 34dp minimum.
    Row(
        modifier
            .horizontalScroll(rowScroll)
            .requiredHeightIn(min = 34.dp, max = 36.dp)
            .clip(sunnyShape(18.dp))
            .background(LocalSunnyPalette.current.surface)
            .padding(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Selection compares ids, so every tab that shares the selected id is shown as selected,
        // and none is if no id matches.
        tabs.forEachIndexed { index, tab ->
            Tab(
                tab.text,
                selected = tab.id == selected,
                mark = if (showMarks) tab.mark else null,
                modifier = Modifier.height(32.dp),
                onClick = {
                    onSelect(tab.id)
                },
            )
        }
    }
}

@Composable
fun Tab(
    text: String,
    selected: Boolean,
    contentDescription: String = text,
    mark: String? = null,
    contentPadding: PaddingValues = PaddingValues(horizontal = 12.dp),
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Surface always receives selected = false here, and the selected parameter is not passed on
    // to it.
    Surface(
        contentDescription = contentDescription,

        selected = false,

        modifier = modifier,

        style = SunnySurfaceStyle.Tab,

        shape = sunnyShape(16.dp),

        onClick = onClick,
    ) {
        Row(
            Modifier.padding(contentPadding),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppText(
                text,
                color =
                    if (it) {
                        LocalTextTheme.current.focusText
                    } else {
                        LocalTextTheme.current.body
                    },
            )

            // A mark is drawn whenever it is non-null, at caption style reduced to 10sp.
            if (mark != null) {
                Spacer(Modifier.width(4.dp))

                AppText(
                    mark,
                    color = LocalSunnyPalette.current.faint,
                    style = LocalType.current.caption.copy(fontSize = 10.sp),
                )
            }
        }
    }
}

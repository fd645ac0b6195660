/*
 * Builds the rows of a settings screen: a panel container, a hairline divider, a switch row, an
 * action row that shows a current value, and two thin wrappers that take their ids from titles.
 * SettingsGroup sets a composition local for its content, and each row reads it to decide whether
 * FocusTile draws a border, so rows inside a panel draw none and standalone rows draw their own.
 * Both row types hand focus, shape and clicks to FocusTile, drop to half alpha when disabled, and
 * skip blank descriptions or values. The rows hold no state, so the caller must change checked or
 * value in response to onClick.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// True while composing the content of a SettingsGroup panel.
private val LocalSettingsGroup = staticCompositionLocalOf { false }

/**
 * Wraps its content in a full-width column drawn by sunnyPanel with a 20dp value, and marks that
 * content as being inside a group.
 */
@Composable
fun SettingsGroup(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier.fillMaxWidth().sunnyPanel(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The flag is provided inside the Column, so only rows composed in content read true. Rows
        // composed anywhere else read the default false and keep their border.
        CompositionLocalProvider(LocalSettingsGroup provides true) {
            content()
        }
    }
}

/**
 * A 1dp line inset 20dp on each side, in the secondary color at 12% alpha, used to separate rows
 * within a group panel.
 */
@Composable
fun SettingsDivider() {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .height(1.dp)
            .background(SunnyColors.secondary.copy(alpha = 0.12f)),
    )
}

@Composable
fun SettingsSwitchRow(
    id: String,
    title: String,
    description: String,
    checked: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    localizeTitle: Boolean = true,
    localizeDescription: Boolean = true,
    onClick: () -> Unit,
) {
    // The label is chosen by checked and passed through uiText. It is also a remember key, so a
    // changed label rebuilds the semantics block.
    val stateText = uiText(if (checked) "开启" else "关闭")
    // The lambda captures checked, enabled and stateText, so all three are keys. Without checked
    // as a key, a toggle would keep reporting its old On or Off state.
    val semantics: SemanticsPropertyReceiver.() -> Unit = remember(enabled, checked, stateText) {
        {
            role = Role.Switch
            toggleableState = if (checked) ToggleableState.On else ToggleableState.Off
            stateDescription = stateText
            // A disabled row is marked disabled for accessibility, and focusable = enabled also
            // stops it from taking focus.
            if (!enabled) disabled()
        }
    }
    FocusTile(
        id = id,
        modifier = modifier.fillMaxWidth().semantics(mergeDescendants = false, properties = semantics),
        focusable = enabled,
        shape = sunnyShape(20.dp),
        showBorder = !LocalSettingsGroup.current,
        onClick = onClick,
    ) { focused ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 86.dp)
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // weight(1f) gives the text column the width that is left after the switch and the
            // 18dp gap. The alpha dims only the text, while ThemeSwitch receives enabled on its
            // own.
            Column(
                modifier = Modifier.weight(1f).alpha(if (enabled) 1f else 0.5f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                SunnyText(
                    title,
                    color = SunnyColors.text,
                    fontSize = 16.sp,
                    localize = localizeTitle,
                )
                // A description that is empty or only whitespace is left out, but the row still
                // keeps its 86dp minimum height.
                if (description.isNotBlank()) {
                    SunnyText(
                        description,
                        color = SunnyColors.secondary,
                        fontSize = 12.sp,
                        localize = localizeDescription,
                    )
                }
            }
            ThemeSwitch(checked, enabled)
        }
    }
}

/**
 * Unlike the switch row, this row sets no semantics role, and its alpha dims the whole content,
 * the value included.
 */
@Composable
fun SettingsActionRow(
    id: String,
    title: String,
    value: String,
    description: String = "",
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    FocusTile(
        id = id,
        modifier = modifier.fillMaxWidth(),
        focusable = enabled,
        shape = sunnyShape(20.dp),
        showBorder = !LocalSettingsGroup.current,
        onClick = onClick,
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 62.dp)
                .padding(horizontal = 20.dp, vertical = 16.dp)
                .alpha(if (enabled) 1f else 0.5f),
        ) {
            // maxWidth is the width inside the 20dp horizontal padding, so with 400dp available
            // the value is capped at 200dp. This keeps a long value from squeezing the title
            // column.
            val valueMaxWidth = maxWidth * 0.5f
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    SunnyText(
                        title,
                        color = SunnyColors.text,
                        fontSize = 16.sp,
                    )
                    if (description.isNotBlank()) {
                        SunnyText(
                            description,
                            color = SunnyColors.secondary,
                            fontSize = 12.sp,
                        )
                    }
                }
                // A blank value is left out, which lets the title column take the full row width.
                if (value.isNotBlank()) {
                    SunnyText(
                        value,
                        modifier = Modifier.widthIn(max = valueMaxWidth),
                        color = SunnyColors.secondary,
                        fontSize = 14.sp,
                    )
                }
            }
        }
    }
}

/** A settings switch row keyed by its title ("toggle:" ids take the fast glass tile). */
@Composable
fun ToggleRow(
    title: String,
    summary: String,
    checked: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) = SettingsSwitchRow("toggle:$title", title, summary, checked, modifier, enabled, onClick = onClick)

/** A settings row that opens a chooser, showing the current [value]; keyed by its title. */
@Composable
fun SettingChoiceRow(
    title: String,
    value: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) = SettingsActionRow("setting:$title", title, value, modifier = modifier, onClick = onClick)

/*
 * Shows a modal dialog whose content sits in a size-capped panel centred over a full-screen tap
 * area that dismisses it. Once the dialog window exists, its background dimming is turned off. The
 * dialog's content receives a panel appearance derived from the caller's appearance, glass-control
 * flags, a button overlay opacity and a navigation bridge of its own. When asked, it moves focus
 * into the panel one frame after entering composition.
 */
package io.github.dalranor.sunnytv.feature.ui

import android.view.WindowManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import io.github.dalranor.sunnytv.core.model.PopupOpacityPolicy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Defaults to null outside any SurfaceDialog; inside one, it stays null unless the material is
 * glass-style.
 */
val LocalPopupButtonOverlay = staticCompositionLocalOf<Float?> { null }

@Composable
fun SurfaceDialog(onDismiss: () -> Unit, panelWidth: Dp = 520.dp, panelTag: String = "popup:panel", focusPanel: Boolean = false, onDismissRequest: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    val appearance = LocalNativeAppearance.current
    // Any material value other than these three, including unknown strings, turns glass controls
    // and the button overlay off.
    val useGlass = appearance.material in setOf("glass", "frosted", "aurora")
    val panelAppearance = appearance.copy(glassOpacity = PopupOpacityPolicy.panel(appearance.glassOpacity))
    val panelRequester = remember { FocusRequester() }
    // Remembered so recompositions keep one bridge; content inside the dialog navigates through it
    // rather than through the caller's bridge.
    val dialogNavigation = remember { NavigationBridge() }

    Dialog(
        onDismissRequest = onDismissRequest ?: onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // The window comes from the dialog view's parent; if that parent is not a
        // DialogWindowProvider, the window is null and the dimming step below does nothing.
        val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
        LaunchedEffect(dialogWindow) {
            withContext(Dispatchers.Main.immediate) {
                dialogWindow?.apply {
                    // Both the flag and the amount are cleared so the screen behind the dialog is
                    // not darkened.
                    clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                    setDimAmount(0f)
                }
            }
        }
        CompositionLocalProvider(
            LocalNativeAppearance provides panelAppearance,
            LocalPopupButtonOverlay provides if (useGlass) PopupOpacityPolicy.buttonOverlay(appearance.glassOpacity) else null,
            LocalGlassControls provides useGlass,
            LocalChoiceControls provides useGlass,
            LocalNavigationBridge provides dialogNavigation,
        ) {
            BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Not focusable, so remote navigation cannot land outside the panel; taps on it
                // dismiss without a ripple.
                Box(
                    Modifier
                        .matchParentSize()
                        .testTag("popup:outside")
                        // Remote focus belongs exclusively to the panel.
                        .focusProperties { canFocus = false }
                        .clickable(
                            remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onDismiss,
                        ),
                )
                val invisibleModifier = Modifier
                    .padding(24.dp)
                    .widthIn(max = panelWidth)
                    .fillMaxWidth()
                    .heightIn(
                        max = (maxHeight - 48.dp).coerceAtMost(if (maxWidth < 600.dp) 760.dp else 560.dp),
                    )
                    .testTag(panelTag)
                val panelModifier = invisibleModifier.choicePanel(
                    28.dp,
                )
                Column(
                    panelModifier
                        .pointerInput(Unit) {
                            // Consumes taps on the panel so they do not reach the outside box
                            // beneath it and dismiss the dialog.
                            detectTapGestures(onTap = {})
                        }
                        .focusRequester(panelRequester)
                        .focusGroup()
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    content = content,
                )
            }
            // Focus the panel's first control (a message's button) once a frame has passed.
            LaunchedEffect(focusPanel) {
                if (focusPanel) {
                    // Waiting one frame lets the panel be laid out and its requester attached
                    // before focus is requested.
                    withFrameNanos { }
                    panelRequester.requestFocus()
                }
            }
        }
    }
}

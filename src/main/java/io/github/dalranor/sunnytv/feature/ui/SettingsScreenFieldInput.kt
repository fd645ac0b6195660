/*
 * Renders one single-line settings text field as a composable lambda that receives its layout
 * modifier and wires the captured values, focus requesters and callbacks into a BasicTextField.
 * Directional focus moves are set through focusProperties. Key presses reach FieldKeyHandler
 * before the text field sees them, and that handler shares the editing and activatingInput states
 * with the focus listener here. The editing, passwordVisible and focused states are read or
 * written during composition, so changes to them from the key handler or elsewhere recompose the
 * field.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.LocalTextStyle

/**
 * Only the layout argument takes part in the skip check. All other inputs are fixed for the life
 * of an instance, so new values need a new instance.
 */
internal class SettingsScreenFieldInput(
    private val confirmToEdit: Boolean,
    private val password: Boolean,
    private val next: FocusRequester?,
    private val confirm: () -> Unit,
    private val allowPasswordReveal: Boolean,
    private val fieldInk: Color,
    private val tag: String,
    private val focusRequester: FocusRequester,
    private val showVisibility: Boolean,
    private val previous: FocusRequester?,
    private val inputMotion: TvFocusMotion,
    private val rightWhenReadOnly: FocusRequester?,
    private val compact: Boolean,
    private val keyboard: SoftwareKeyboardController?,
    private val inlineNext: Boolean,
    private val surface: Modifier,
    private val value: String,
    private val onChange: (String) -> Unit,
    private val pageActive: Boolean,
    private val editing: MutableState<Boolean>,
    private val passwordVisible: MutableState<Boolean>,
    private val visibilityRequester: FocusRequester,
    private val confirmRequester: FocusRequester,
    private val activatingInput: MutableState<Boolean>,
    private val focused: MutableState<Boolean>) : (Modifier, Composer, Int) -> Unit {
        @Composable
        override operator fun invoke(layout: Modifier, composer: Composer, `$changed`: Int) {
          var `$changed` = `$changed`
          // When the caller gives no change information for layout (the low bits are 0), the
          // layout is compared with the composer's remembered value. The code records 0x4 if it
          // changed and 0x2 if not.
          if (`$changed` and 0x6 == 0) {
              `$changed` = `$changed` or
                  if (composer.changed(layout)) 0x4 else 0x2
          }
          // The body is skipped only when layout is known to be unchanged, bit 0x10 is set, bit
          // 0x1 is clear and the composer allows skipping. For example, an incoming 0x10 with an
          // equal layout becomes 0x12 and skips.
          if (`$changed` and 0x13 == 0x12 &&
              composer.skipping) {
              composer.skipToGroupEnd()
          } else {
            // Trace start and end sit behind the same check, so the two events stay paired.
            if (isTraceInProgress()) {
              traceEventStart(-1961478240, `$changed`, -1, "io.github.dalranor.sunnytv.feature.ui.Field.<anonymous>.<anonymous> (SettingsScreen.kt:109)")
            }
            // The field is read-only only while a confirm-to-edit field is not being edited.
            // Fields without confirmToEdit are never read-only here.
            val readOnly = confirmToEdit && !editing.value
            // Password fields and fields with no next target get Done, and the rest get Next.
            // Either action runs confirm, because KeyboardActions is built with a single handler
            // for every action.
            val keyboardOptions = KeyboardOptions(
                keyboardType = if (password) KeyboardType.Password else KeyboardType.Text,
                imeAction = if (password || next == null) ImeAction.Done else ImeAction.Next,
            )
            // The field is disabled while the page is inactive. Text is masked for a password
            // unless reveal is allowed and currently on. The 14dp surface padding applies only to
            // plain, non-password fields that are not laid out inline-next.
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = layout
                    .testTag(tag)
                    .focusRequester(focusRequester)
                    .focusProperties {
                        // With a visibility toggle shown, both down and right go to it. Otherwise
                        // down goes to the confirm control only when a next target exists. Up is
                        // overridden only when previous is given.
                        if (showVisibility) {
                            down = visibilityRequester
                            right = visibilityRequester
                        } else if (next != null) {
                            down = confirmRequester
                        }
                        if (previous != null) up = previous
                    }
                    .onPreviewKeyEvent(
                        FieldKeyHandler(
                            inputMotion,
                            confirmToEdit,
                            rightWhenReadOnly,
                            compact,
                            showVisibility,
                            next,
                            keyboard,
                            visibilityRequester,
                            confirmRequester,
                            previous,
                            editing,
                            activatingInput,
                        )
                    )
                    .onFocusChanged { focusState ->
                        focused.value = focusState.isFocused
                        // Losing focus closes a confirm-to-edit editor unless it is being activated.
                        if (!focused.value && confirmToEdit && !activatingInput.value) {
                            // Clearing editing makes the field read-only again on the next
                            // composition. The soft keyboard is hidden only if a controller was
                            // supplied.
                            editing.value = false
                            keyboard?.hide()
                        }
                    }
                    .then(if (!inlineNext && !password) surface.padding(14.dp) else Modifier),
                enabled = pageActive,
                readOnly = readOnly,
                textStyle = TextStyle(color = fieldInk, fontSize = 15.sp, fontFamily = LocalTextStyle.current.fontFamily),
                keyboardOptions = keyboardOptions,
                keyboardActions = KeyboardActions { confirm() },
                singleLine = true,
                visualTransformation = if (password && (!allowPasswordReveal || !passwordVisible.value)) PasswordVisualTransformation() else VisualTransformation.None,
                cursorBrush = SolidColor(SunnyColors.accent),
            )
            if (isTraceInProgress()) {
              traceEventEnd()
            }
          }
        }
    }

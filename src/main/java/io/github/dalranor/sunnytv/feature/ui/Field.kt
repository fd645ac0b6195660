/*
 * Draws a labelled text field whose selection lives in local state while its text stays owned by
 * the caller, who gets only text changes through onValueChange. With confirmToEdit the field is
 * read-only until the `editing` state turns on; FieldKeyHandler receives that state and
 * `activatingInput` along with the focus targets. Losing focus turns editing back off. The IME
 * action and the confirm button both run the same `confirm` lambda, which ends editing before
 * calling onDone or moving focus to nextFocus. Focus routing sends Down and Right to the reveal
 * button when it is shown, otherwise Down to the confirm button, and Up to previousFocus.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.LocalTextStyle

/**
 * A labelled text field. With [confirmToEdit] (the default on remote-driven devices) the field
 * stays read-only until Enter, so the D-pad passes over it without opening the keyboard; Down and
 * Up go to the confirm button (or the password reveal) and to [previousFocus]. The IME action and
 * the confirm button finish the entry: [onDone] when given, else focus moves to [nextFocus].
 */
@Composable
fun Field(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    testTag: String = "field:$label",
    isPassword: Boolean = false,
    allowReveal: Boolean = false,
    singleLine: Boolean = true,
    autoFocus: Boolean = false,
    focusRequester: FocusRequester = remember { FocusRequester() },
    nextFocus: FocusRequester? = null,
    previousFocus: FocusRequester? = null,
    rightWhenReadOnly: FocusRequester? = null,
    actionLabel: String = "下一项",
    confirmToEdit: Boolean = !LocalTouchFirst.current && !LocalHandset.current,
    onDone: (() -> Unit)? = null,
) {
    val keyboard = LocalSoftwareKeyboardController.current
    val compact = LocalCompact.current
    // While false and confirmToEdit is set, the text field is read-only; it is shared with
    // FieldKeyHandler, which can change it from key events.
    val editing = remember { mutableStateOf(false) }
    // While set, a focus loss does not end editing or hide the keyboard; the effect below clears
    // it once editing has started and the keyboard has been asked to show.
    val activatingInput = remember { mutableStateOf(false) }
    val focused = remember { mutableStateOf(false) }
    val passwordVisible = remember { mutableStateOf(false) }
    val visibilityRequester = remember { FocusRequester() }
    val confirmRequester = remember { FocusRequester() }
    // The reveal button needs both flags, and the confirm button needs a nextFocus and a
    // non-compact layout; these two flags also decide where Down and Right lead.
    val showVisibility = isPassword && allowReveal
    val showConfirm = nextFocus != null && !compact
    // The field's own selection; a value it did not type itself (a saved one, or one set from outside)
    // puts the cursor after its text, so editing goes on from its end.
    val typed = remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
    // Keeps the field's own selection only while its text matches the caller's value; otherwise
    // the cursor goes after the new text, e.g. value "abcd" arriving while typed holds "ab" with
    // the cursor at 1 gives TextFieldValue("abcd", 4).
    val fieldValue = if (typed.value.text == value) typed.value else TextFieldValue(value, TextRange(value.length))
    // Runs after each applied composition, so the next comparison starts from the value that was
    // actually shown.
    SideEffect { typed.value = fieldValue }
    // Hides the keyboard and leaves editing first, so the field is read-only again before focus
    // moves; onDone takes precedence over nextFocus, and a failing requestFocus is caught; the
    // trailing Unit gives the lambda the () -> Unit type used by the button's onClick.
    val confirm = {
        keyboard?.hide()
        editing.value = false
        if (onDone != null) onDone() else nextFocus?.let { runCatching { it.requestFocus() } }
        Unit
    }
    // Keyed on editing, so it runs each time the flag changes and only acts when it has just
    // turned on.
    LaunchedEffect(editing.value) {
        if (editing.value) {
            keyboard?.show()
            activatingInput.value = false
        }
    }
    // Waits one frame so the focusRequester modifier is attached to the field before focus is
    // requested; a failing request is ignored.
    if (autoFocus) LaunchedEffect(focusRequester) {
        withFrameNanos { }
        runCatching { focusRequester.requestFocus() }
    }
    val palette = LocalSunnyPalette.current
    val shape = sunnyShape(14.dp)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SunnyText(label, color = SunnyColors.secondary, fontSize = 13.sp)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Changes that only move the cursor or selection stay in `typed`; the caller is called
            // only when the text differs, which keeps its value and `typed` in step for the check
            // above.
            BasicTextField(
                value = fieldValue,
                onValueChange = {
                    val changed = it.text != typed.value.text
                    typed.value = it
                    if (changed) onValueChange(it.text)
                },
                modifier = Modifier
                    .weight(1f)
                    .testTag(testTag)
                    .focusRequester(focusRequester)
                    .focusProperties {
                        // The reveal button takes both Down and Right ahead of the confirm button;
                        // Up is overridden only when previousFocus is given.
                        if (showVisibility) {
                            down = visibilityRequester
                            right = visibilityRequester
                        } else if (showConfirm) {
                            down = confirmRequester
                        }
                        if (previousFocus != null) up = previousFocus
                    }
                    .onPreviewKeyEvent(
                        FieldKeyHandler(
                            LocalTvFocusMotion.current, confirmToEdit, rightWhenReadOnly, compact, showVisibility,
                            nextFocus.takeIf { showConfirm }, keyboard, visibilityRequester, confirmRequester, previousFocus,
                            editing, activatingInput,
                        ),
                    )
                    .onFocusChanged { state ->
                        focused.value = state.isFocused
                        // Ends editing when focus leaves in confirm-to-edit mode, so coming back
                        // lands on a read-only field again; the activatingInput check keeps
                        // editing alive while input is being opened.
                        if (!state.isFocused && confirmToEdit && !activatingInput.value) {
                            editing.value = false
                            keyboard?.hide()
                        }
                    }
                    .clip(shape)
                    .background(if (focused.value) palette.raised else palette.control)
                    .border(if (focused.value) 2.dp else 1.dp, if (focused.value) palette.accent else palette.border, shape)
                    .padding(14.dp),
                enabled = LocalPageActive.current,
                readOnly = confirmToEdit && !editing.value,
                textStyle = TextStyle(color = palette.text, fontSize = 15.sp, fontFamily = LocalTextStyle.current.fontFamily),
                keyboardOptions = KeyboardOptions(
                    keyboardType = if (isPassword) KeyboardType.Password else KeyboardType.Text,
                    imeAction = if (isPassword || nextFocus == null) ImeAction.Done else ImeAction.Next,
                ),
                keyboardActions = KeyboardActions { confirm() },
                singleLine = singleLine,
                visualTransformation = if (isPassword && !passwordVisible.value) PasswordVisualTransformation() else VisualTransformation.None,
                cursorBrush = SolidColor(palette.accent),
            )
            if (showVisibility) {
                // Toggling passwordVisible switches the field between PasswordVisualTransformation
                // and no transformation, and swaps the icon and its description.
                Button(
                    onClick = { passwordVisible.value = !passwordVisible.value },
                    modifier = Modifier.focusRequester(visibilityRequester),
                    contentDescription = if (passwordVisible.value) "隐藏密码" else "显示密码",
                ) { LineIcon(if (passwordVisible.value) "eye-off" else "eye", SunnyColors.text, Modifier.size(20.dp)) }
            }
        }
        if (showConfirm) {
            // Runs the same confirm as the IME action; its label is given the text field's focus
            // flag, not the button's own.
            Button(onClick = confirm, modifier = Modifier.focusRequester(confirmRequester)) {
                Box { FieldConfirmLabel(actionLabel, focused.value) }
            }
        }
    }
}

/*
 * Renders the back entry of the detail actions, and choosing it calls model.back(). A single check
 * of entryActionId against "detail-back" decides both the highlight and the focus target, so the
 * two always agree.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import io.github.dalranor.sunnytv.feature.AppModel

@Suppress("FunctionName", "VariableName")
internal class MediaDetailBackAction(
    private val entryActionId: String,
    private val moveIntoContent: (Modifier) -> Modifier,
    private val entryActionFocus: FocusRequester,
    private val model: AppModel,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Action(
            text = "返回",
            id = "detail-back",
            highlighted = entryActionId == "detail-back",
            modifier = moveIntoContent(
                Modifier.then(if (entryActionId == "detail-back") Modifier.focusRequester(entryActionFocus) else Modifier),
            ),
        ) { model.back() }
    }
}

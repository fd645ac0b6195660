/*
 * Renders the default-subtitle entry for the detail actions. Choosing it writes
 * "subtitle-preference" into the shared panel state, mirroring the audio preference action.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Suppress("FunctionName", "VariableName")
internal class MediaDetailSubtitlePreferenceAction(
    private val subtitlePreference: String,
    private val moveIntoContent: (Modifier) -> Modifier,
    private val episodic: Boolean,
    private val panel: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The selected flag depends only on the stored preference. "inherit" leaves the entry
        // unselected, and any other string, including an empty one, marks it selected.
        Action(
            "默认字幕",
            "detail-subtitle-preference",
            selected = subtitlePreference != "inherit",
            modifier = moveIntoContent(Modifier),
            danger = episodic,
            icon = "subtitle",
        ) {
            panel.value = "subtitle-preference"
        }
    }
}

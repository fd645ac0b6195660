/*
 * Renders the default-audio entry in a lazy list of detail actions, with its modifier passed
 * through moveIntoContent. Selecting it only writes "audio-preference" into the shared panel
 * state, so whatever reads that state decides what opens next.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Suppress("FunctionName", "VariableName")
internal class MediaDetailAudioPreferenceAction(
    private val moveIntoContent: (Modifier) -> Modifier,
    private val panel: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Action(
            "默认音频",
            "detail-audio-preference",
            modifier = moveIntoContent(Modifier),
            icon = "audio",
        ) {
            // This overwrites any panel value already set, so at most one panel id is held at a
            // time.
            panel.value = "audio-preference"
        }
    }
}

/*
 * Builds the lazy-list item for the resume action (继续播放). The modifier attaches entryActionFocus
 * before it is handed to moveIntoContent, and the remembered click handler calls onPlay with entry
 * and false.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import io.github.dalranor.sunnytv.core.model.MediaEntry

internal class ResumeActionItem (
    private val moveIntoContent: Function1<Modifier, Modifier>,
    private val entryActionFocus: FocusRequester,
    private val onPlay: Function2<MediaEntry, Boolean, Unit>,
    private val entry: MediaEntry,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(itemScope: LazyItemScope, composer: Composer, dirty: Int) {
        if ((dirty and 17) != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -626561423,
                    dirty,
                    -1,
                    "io.github.dalranor.sunnytv.feature.ui.MediaDetailContent.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MediaDetailContent.kt:178)"
                )
            }
            // focusRequester is applied to the base Modifier first, so requesting focus through
            // entryActionFocus targets this action.
            val modifier = moveIntoContent(Modifier.focusRequester(entryActionFocus))
            composer.startReplaceGroup(-1633490746)
            // Both inputs are compared, so the remembered lambda is rebuilt when a different
            // onPlay or a different entry instance arrives. Without this it would keep calling the
            // old callback with a stale entry.
            val inputsChanged = composer.changed(onPlay) or composer.changedInstance(entry)
            var onClick = composer.rememberedValue()
            if (inputsChanged || onClick === Composer.Empty) {
                onClick = {
                    onPlay(entry, false)
                }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            Action(
                "继续播放", "detail-resume", true, true, false, "play", modifier, false, false, null, null,
                false, false, onClick as () -> Unit, composer, 200118, 0, 8080,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Reached only when the skip check at the top passes; the item keeps its earlier output
        // and no new click handler is built.
        composer.skipToGroupEnd()
    }
}

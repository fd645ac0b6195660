package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

import io.github.dalranor.sunnytv.core.model.MediaEntry

internal class PinyinMatchShelf(
    private val localMatches: List<MediaEntry>,
    private val firstResult: FocusRequester,
    private val onOpen: (MediaEntry) -> Unit,
    private val backToInput: Modifier
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // Every item gets backToInput and the first receives firstResult, unlike server shelves
        // where only the first server's shelf does. Its cards' own ids keep a card that a server
        // shelf also shows from claiming the same remembered focus.
        MediaShelf("拼音匹配", localMatches, modifier = backToInput, onClick = onOpen, focusRequester = firstResult, focusPrefix = "pinyin")
    }
}

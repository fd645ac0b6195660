package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import io.github.dalranor.sunnytv.core.model.MediaEntry

/** The local (pinyin) matches as one shelf; its first card is where Down from the input lands. */
@Composable
internal fun LazyItemScope.LocalSearchResults(
    suggestions: List<MediaEntry>,
    firstItem: FocusRequester,
    onDetail: (MediaEntry) -> Unit,
    entryModifier: Modifier,
) = PinyinMatchShelf(suggestions, firstItem, onDetail, entryModifier).invoke(this)

/** One server's results as a shelf, with its error under it. */
@Composable
internal fun LazyItemScope.ServerSearchResults(
    name: String,
    items: List<MediaEntry>,
    firstItem: FocusRequester,
    onDetail: (MediaEntry) -> Unit,
    sourceIndex: Int,
    firstActiveIndex: Int,
    entryModifier: Modifier,
    error: String?,
) = ServerResultShelf(name, items, firstItem, onDetail, sourceIndex, firstActiveIndex, entryModifier, error).invoke(this)

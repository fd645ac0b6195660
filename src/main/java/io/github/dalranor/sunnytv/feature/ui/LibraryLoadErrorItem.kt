package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.feature.AppModel

/**
 * 加载失败项：显示错误信息，可按当前排序重试读取影库。
 */
internal fun LibraryLoadErrorItem(
    error: String,
    model: AppModel,
    library: MediaEntry,
    sort: MutableState<String>,
    ascending: MutableState<Boolean>,
): @Composable LazyGridItemScope.() -> Unit = {
    EmptyState("读取失败", error, "重试", remember(model, library, sort, ascending) {
        { model.loadLibrary(library, sort.value, ascending = ascending.value) }
    })
}

/*
 * Shows an empty-state prompt in a lazy list item, whose single action sends the user to the
 * settings route through the app model.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import io.github.dalranor.sunnytv.feature.AppModel
import io.github.dalranor.sunnytv.feature.Route

@Composable
internal fun LazyItemScope.AddSourcePrompt(model: AppModel) {
    Box(
        modifier = Modifier.padding(start = 40.dp, top = 85.dp, end = 40.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The action lambda is remembered with model as its key, so EmptyState gets the same
        // instance across recompositions until the model changes.
        EmptyState(
            title = "每一个夜晚，都值得好好看。",
            description = "添加媒体服务，保留已有海报、媒体库封面和观看进度。\n连接后即可查看推荐和观看进度。",
            actionText = "添加媒体来源",
            onAction = remember(model) { { model.navigate(Route.Settings, true) } },
        )
    }
}

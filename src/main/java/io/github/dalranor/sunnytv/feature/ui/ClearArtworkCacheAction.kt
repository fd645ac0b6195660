/*
 * Shows a settings row that clears cached artwork when clicked. The work runs on a background
 * thread, and a confirmation message is then posted through the model.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import io.github.dalranor.sunnytv.feature.AppModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun LazyItemScope.ClearArtworkCacheAction(scope: CoroutineScope, model: AppModel) {
    Action("清理图片与首屏缓存") {
        scope.launch {
            // clearArtwork runs on Dispatchers.IO so it does not block the UI thread. The message
            // is set only after it returns without throwing.
            withContext(Dispatchers.IO) {
                model.app.clearArtwork()
            }
            model.message = "图片与首屏缓存已清理"
        }
    }
}

/*
 * Imports a picked font off the main thread: flags importingFont, runs FontStore.import on the IO
 * dispatcher, passes its id and label to applyImportedFont, and clears the flag in finally on
 * every outcome.
 */
package io.github.dalranor.sunnytv.feature.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import io.github.dalranor.sunnytv.core.storage.FontStore
import io.github.dalranor.sunnytv.feature.AppModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun importFont(
    model: AppModel,
    importingFont: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    fontTarget: MutableState<String>
) {
    importingFont.value = true
    try {
        val (id, label) = withContext(Dispatchers.IO) { FontStore.import(context, uri) }
        applyImportedFont(model, fontTarget, id, label)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops; only other failures show the
        // message.
        throw error
    } catch (_: Exception) {
        model.setMessage("字体导入失败，请选择有效的 TTF / OTF / TTC 字体（不超过 64 MB）")
    } finally {
        importingFont.value = false
    }
}

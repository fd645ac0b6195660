/*
 * Runs one keyed load, records any failure in errors, and clears the load bookkeeping when it
 * finishes.
 */
package io.github.dalranor.sunnytv.feature

import io.github.dalranor.sunnytv.core.network.safeError
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import java.util.concurrent.CancellationException

internal suspend fun AppModel.runLaunchLoad(key: String, block: suspend () -> Unit) {
    try {
        block()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        errors[key] = safeError(error)
        // Failures for keys starting with "favorite:" or "played:" are also shown as the user
        // message.
        if (key.startsWith("favorite:") || key.startsWith("played:")) message = errors[key] ?: ""
    } finally {
        // Only clear the entry if it still belongs to this job.
        if (loads[key] == currentCoroutineContext()[Job]) {
            loads.remove(key)
            loading.remove(key)
        }
    }
}

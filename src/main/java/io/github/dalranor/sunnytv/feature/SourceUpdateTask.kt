/*
 * Runs a source edit from start to finish: it prepares and verifies the new settings, then hands
 * the result to SourceUpdateApply inside NonCancellable so the model is not left half updated.
 * Cancellation is rethrown, any other failure becomes model.message through safeError, and
 * model.busy is cleared on every exit.
 */
package io.github.dalranor.sunnytv.feature

import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.core.model.SourceReplacement
import io.github.dalranor.sunnytv.core.network.safeError
import io.github.dalranor.sunnytv.source.SourceEditor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException

/** Verifies an edited source and applies it to the model. */
internal class SourceUpdateTask(
    private val original: SourceConfig,
    private val name: String,
    private val base: String,
    private val user: String,
    private val password: String?,
    private val model: AppModel,
    private val id: String,
    private val onSuccess: () -> Unit,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val plan = SourceEditor.prepare(original, name, base, user, password)
            val verified = SourceEditor.verify(plan, model.app.http, model.app.store.deviceId)
            // This is the last point where cancelling the scope stops the edit; it throws before
            // anything local is changed.
            scope.ensureActive()
            SourceReplacement.replace(model.sources, original, verified.config)
            // After the network check, the local changes are committed without being cancelled.
            withContext(NonCancellable) {
                SourceUpdateApply(model, plan, id, verified, onSuccess, original).invoke()
            }
        } catch (error: CancellationException) {
            // Rethrown so the generic handler below does not turn cancellation into a user
            // message; finally still clears busy.
            throw error
        } catch (error: Exception) {
            model.message = safeError(error)
        } finally {
            model.busy = false
        }
    }
}

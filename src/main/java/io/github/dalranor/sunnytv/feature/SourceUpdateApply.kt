/*
 * Commits a verified source edit to the model. The stored source list is rewritten on the IO
 * dispatcher and assigned back. When the connection changed, the source state, subtitle
 * preferences and old connection are cleared before any new channels are saved.
 */
package io.github.dalranor.sunnytv.feature

import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.source.SourceEditPlan
import io.github.dalranor.sunnytv.source.VerifiedSourceEdit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SourceUpdateApply(
    private val model: AppModel,
    private val plan: SourceEditPlan,
    private val id: String,
    private val verified: VerifiedSourceEdit,
    private val onSuccess: () -> Unit,
    private val original: SourceConfig,
) {
    suspend operator fun invoke() {
        val fresh = withContext(Dispatchers.IO) {
            model.replaceUpdatedSource(original, verified)
        }
        model.sources = fresh
        if (plan.connectionChanged) {
            model.clearSourceState(id)
            val preferences = model.settings.mediaSubtitlePreferences
                .filterKeys { key -> !key.startsWith("$id:") }
            if (preferences != model.settings.mediaSubtitlePreferences) {
                model.saveSettings(model.settings.copy(mediaSubtitlePreferences = preferences))
            }
            withContext(Dispatchers.IO) { model.forgetSourceConnection(original) }
            verified.channels?.let { model.rememberTvChannels(id, it) }
        }
        onSuccess()
        // The refresh runs after onSuccess, and only for the active media-server source whose
        // connection changed.
        if (plan.connectionChanged && verified.config.isMediaServer && id == model.activeSourceId) {
            model.refresh()
        }
    }
}

/*
 * A no-argument callback that navigates the app model to the detail route for the given entry.
 */
package io.github.dalranor.sunnytv.feature.ui

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.feature.AppModel
import io.github.dalranor.sunnytv.feature.Route

private class OpenDetailAction(
    private val model: AppModel,
    private val actor: MediaEntry,
) : () -> Unit {
    override fun invoke() {
        model.navigate(Route.Detail(actor))
    }
}

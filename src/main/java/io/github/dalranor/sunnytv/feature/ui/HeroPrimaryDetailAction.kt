/*
 * Action that, when run, asks the model to navigate to the detail route of its stored entry.
 */
package io.github.dalranor.sunnytv.feature.ui

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.feature.AppModel
import io.github.dalranor.sunnytv.feature.Route

private class HeroPrimaryDetailAction(private val model: AppModel, private val entry: MediaEntry) : () -> Unit { override fun invoke() { model.navigate(Route.Detail(entry)) } }

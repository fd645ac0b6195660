/*
 * Draws one entry of a lazy row of media versions as a focusable tile. It marks the chosen version
 * and confirms a version through the model on click.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.MediaVersion
import io.github.dalranor.sunnytv.feature.AppModel

class VersionItemContent(
    private val items: List<MediaVersion>,
    private val item: MediaEntry,
    private val resourceWidth: androidx.compose.ui.unit.Dp,
    private val lowerTarget: String,
    private val lowerContentFocus: FocusRequester,
    private val version: MediaVersion?,
    private val model: AppModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // This local shadows the constructor's version, which is read as this.version and only
        // decides which tile shows as selected.
        val version = items[index]
        val formats = knownMediaFormats(item, version)
        FocusTile(
            id = "version:${item.key}:${version.id}",
            modifier = Modifier.width(resourceWidth).then(
                if (lowerTarget == "versions" && index == 0) {
                    Modifier.focusRequester(lowerContentFocus)
                } else {
                    Modifier
                },
            ),
            selected = version.id == this.version?.id,
            onClick = { model.confirmMediaVersion(item, version) },
        ) { focused ->
            MediaVersionTileContent(version, formats)(this, focused)
        }
    }
}

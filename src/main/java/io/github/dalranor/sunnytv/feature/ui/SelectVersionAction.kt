/*
 * Stores the chosen version id under the entry's key and clears that key's audio and subtitle
 * track choices, so no earlier track pick remains for it.
 */
package io.github.dalranor.sunnytv.feature.ui

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.MediaVersion
import io.github.dalranor.sunnytv.feature.AppModel

private fun selectVersionAction(model: AppModel, item: MediaEntry, version: MediaVersion) {
    model.selectedVersion[item.key] = version.id
    model.selectedAudio.remove(item.key); model.selectedSubtitleTrack.remove(item.key)
}

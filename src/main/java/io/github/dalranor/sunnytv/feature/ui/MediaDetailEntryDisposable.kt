/*
 * Effect cleanup that detaches this entry from the navigation bridge when it leaves composition.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.DisposableEffectResult

class MediaDetailEntryDisposable(
  private val bridge: NavigationBridge?,
  private val entryActionId: String,
) : DisposableEffectResult {
  override fun dispose() {
    // The id is cleared only while it still matches this entry, so an id set by another entry is
    // kept, whereas revealTop is always reset.
    if (bridge?.contentEntryId == entryActionId)
      bridge?.contentEntryId = null
    bridge?.revealTop = null
  }
}

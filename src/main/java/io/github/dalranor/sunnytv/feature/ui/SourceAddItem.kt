/*
 * Card for adding an Emby-kind source with the UGREEN profile; clicking fills both shared states
 * that the caller passed in.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import io.github.dalranor.sunnytv.core.model.EmbyProfile
import io.github.dalranor.sunnytv.core.model.SourceKind

@Composable
internal fun LazyItemScope.SourceAddItem(
  addingProfile: MutableState<EmbyProfile?>,
  adding: MutableState<SourceKind?>,
) {
  SourceAddCard(
    kind = SourceKind.EMBY,
    profile = EmbyProfile.UGREEN,
    title = "绿联云",
    description = "UGREEN NAS",
    id = "source:add-ugreen",
  ) {
    // The profile is written before the kind, and both writes happen in the same click handler.
    addingProfile.value = EmbyProfile.UGREEN
    adding.value = SourceKind.EMBY
  }
}

/*
 * Shows one card for adding a Jellyfin server. Jellyfin has no source kind of its own: a click
 * stores the JELLYFIN profile, then the EMBY kind, so adding starts with that profile already set.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import io.github.dalranor.sunnytv.core.model.EmbyProfile
import io.github.dalranor.sunnytv.core.model.SourceKind

internal class JellyfinSourceItem(
    private val addingProfile: MutableState<EmbyProfile?>,
    private val adding: MutableState<SourceKind?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        SourceAddCard(SourceKind.EMBY, EmbyProfile.JELLYFIN, "Jellyfin", "连接 Jellyfin 媒体服务器", "source:add-jellyfin") { addingProfile.value = EmbyProfile.JELLYFIN; adding.value = SourceKind.EMBY }
    }
}

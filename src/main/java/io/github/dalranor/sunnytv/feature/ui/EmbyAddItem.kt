/*
 * Shows the card for adding an Emby media server as a source. It holds no state of its own and
 * only writes to the two states the caller passes in and reads elsewhere.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import io.github.dalranor.sunnytv.core.model.EmbyProfile
import io.github.dalranor.sunnytv.core.model.SourceKind

internal class EmbyAddItem(
    private val addingProfile: MutableState<EmbyProfile?>,
    private val adding: MutableState<SourceKind?>
) {
    @Composable
    operator fun invoke(
      itemScope: LazyItemScope
    ) {
            // A click first sets addingProfile to the standard Emby profile and then sets adding
            // to the Emby kind, so a reader of both states sees the request and its profile
            // together.
            SourceAddCard(
            kind = SourceKind.EMBY,
            profile = EmbyProfile.STANDARD,
            title = "Emby",
            description = "连接 Emby 媒体服务器",
            id = "source:add-emby",
            onClick = {
                addingProfile.value = EmbyProfile.STANDARD
                adding.value = SourceKind.EMBY
            },
            )
    }
}

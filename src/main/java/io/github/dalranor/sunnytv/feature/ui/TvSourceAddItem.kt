/*
 * Shows a lazy-list card for adding an IPTV source; clicking it sets the shared adding state to
 * IPTV.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import io.github.dalranor.sunnytv.core.model.EmbyProfile
import io.github.dalranor.sunnytv.core.model.SourceKind

internal class TvSourceAddItem(private val adding: MutableState<SourceKind?>) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: LazyItemScope) {
        // With no keys, the lambda is built once and keeps the first adding holder it sees.
        val onClick = remember { { adding.value = SourceKind.IPTV } }
        // The card always uses the IPTV kind and the STANDARD Emby profile.
        SourceAddCard(
            SourceKind.IPTV,
            EmbyProfile.STANDARD,
            "TV 视频源",
            "添加自己的 M3U / M3U8 频道列表",
            "source:add-tv",
            onClick,
        )
    }
}

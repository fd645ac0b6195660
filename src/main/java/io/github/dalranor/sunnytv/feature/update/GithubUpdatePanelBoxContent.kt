/*
 * Lays out four update action tiles in one or two columns, based on the available width, and sends
 * each tile's click to either githubUpdatePanelStartDownload with a channel or
 * githubUpdatePanelOpenPage with a fixed page. The caller owns the busy, release, status, ready
 * and waitingPermission states. This class reads only busy and passes all of them to the helpers
 * as state objects. Because busy.value is read during composition, any change to it recomposes the
 * grid and changes which tiles are enabled. The two download tiles also need hasUpdate, while the
 * page tiles only need the panel to be idle.
 */
package io.github.dalranor.sunnytv.feature.update

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.feature.ui.FocusTile
import io.github.dalranor.sunnytv.feature.ui.SunnyColors
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * When the download and install overrides are non-null, they are passed unchanged to the download
 * helper along with the shared states.
 */
internal class GithubUpdatePanelBoxContent(
    private val hasUpdate: Boolean,
    private val context: Context,
    private val scope: CoroutineScope,
    private val downloadOverride: (suspend (GithubUpdates.Release, (Int) -> Unit) -> File)?,
    private val installOverride: ((File) -> Unit)?,
    private val uri: UriHandler,
    private val busy: MutableState<Boolean>,
    private val release: MutableState<GithubUpdates.Release?>,
    private val status: MutableState<String?>,
    private val ready: MutableState<File?>,
    private val waitingPermission: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // Narrow layouts show one tile per row, wider ones two.
        val columns = if (boxScope.maxWidth < 300.dp) 1 else 2
        
        // Each entry is (key, title, subtitle). The key is both the tile's focus id and the
        // selector in the click dispatch below, so the two must match.
        val items = listOf(
            Triple("update:server-download", "官网更新", "应用内下载"),
            Triple("update:github-download", "GitHub 更新", "应用内下载"),
            Triple("update:website", "前往官网", "浏览器下载"),
            Triple("update:quark", "夸克网盘", "打开共享目录"),
        )

        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // With four items, chunked(2) gives two rows of two and chunked(1) gives four single
            // rows. A partial last row would hold fewer, wider tiles, since each tile has weight
            // 1.
            items.chunked(columns).forEach { rowItems ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowItems.forEach { (key, title, subtitle) ->
                        val enabled = !busy.value && 
                            (key !in setOf("update:server-download", "update:github-download") || hasUpdate)
                        FocusTile(
                            id = key,
                            onClick = remember(key, context, scope, downloadOverride, installOverride, uri) {
                                {
                                    // Any key other than the three listed falls to the else branch
                                    // and opens the share-folder page.
                                    when (key) {
                                        "update:server-download" -> githubUpdatePanelStartDownload(
                                            scope, busy, release, status, ready, context, waitingPermission, downloadOverride, installOverride, UpdateChannel.SERVER
                                        )
                                        "update:github-download" -> githubUpdatePanelStartDownload(
                                            scope, busy, release, status, ready, context, waitingPermission, downloadOverride, installOverride, UpdateChannel.GITHUB
                                        )
                                        "update:website" -> githubUpdatePanelOpenPage(busy, uri, status, "https://sunnytv.example/")
                                        else -> githubUpdatePanelOpenPage(busy, uri, status, "https://pan.quark.cn/s/000000000000")
                                    }
                                }
                            },
                            focusable = enabled,
                            modifier = Modifier.weight(1f),
                        ) {
                            // Titles of disabled tiles are dimmed to the faint color, while
                            // subtitles keep the secondary color in both cases.
                            val color = if (enabled) Color.White else SunnyColors.faint
                            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    // The 8 dp spacer is always laid out so that titles stay
                                    // aligned, and only enabled tiles paint it as a live-colored
                                    // dot.
                                    Spacer(
                                        modifier = Modifier
                                            .size(8.dp)
                                            .then(if (enabled) Modifier.background(SunnyColors.live, CircleShape) else Modifier),
                                    )
                                    Text(title, color = color, fontSize = 18.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                                }
                                Text(subtitle, color = SunnyColors.secondary, fontSize = 14.sp, maxLines = 1)
                            }
                        }
                    }
                }
            }
        }
    }
}

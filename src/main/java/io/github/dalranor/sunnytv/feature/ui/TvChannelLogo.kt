/*
 * Shows a channel's logo by trying candidate image URLs one at a time and keeping the channel
 * title as text underneath until one of them loads. The list of candidates, the current index and
 * the success flag are Compose state, and all three reset when the logo fields or the title
 * change. Each load error moves the index on to the next URL. Once every URL has failed, only the
 * title is left.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.request.ImageRequest
import io.github.dalranor.sunnytv.source.iptv.TvChannel
import io.github.dalranor.sunnytv.source.iptv.TvLogoCatalog

/**
 * 频道台标：由 [TvLogoCatalog.candidates] 给出候选 URL 序列，依次尝试直至第一张加载成功；
 * 尚未加载成功时显示频道名文字。
 */
@Composable
internal fun TvChannelLogo(
    channel: TvChannel,
    loader: ImageLoader,
    modifier: Modifier = Modifier,
    color: Color = Color(0xFF3F4C60),
) {
    val logo = channel.logo
    val logoKey = channel.logoKey
    val title = channel.title
    // 台标字段或标题变化时重新计算候选列表，并重置尝试进度。
    val candidates = remember(logo, logoKey, title) { TvLogoCatalog.candidates(channel) }
    var index by remember(candidates) { mutableIntStateOf(0) }
    var successful by remember(candidates) { mutableStateOf(false) }
    Box(modifier, contentAlignment = Alignment.Center) {
        if (!successful) {
            SunnyText(channel.title, color = color, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // getOrNull turns going past the end into null. For example, with two candidates, two
        // failures leave index at 2, so no image is requested again.
        val url = candidates.getOrNull(index)
        if (url != null) {
            val context = LocalContext.current
            // The request is remembered for each context and URL, so moving index on builds a
            // request only for the new candidate. The 384x216 size limits how large the decoded
            // bitmap can be.
            val request = remember(context, url) {
                ImageRequest.Builder(context).data(url).size(384, 216).build()
            }
            // AsyncImage is rebuilt whenever SunnyColors.background changes.
            key(SunnyColors.background) {
                AsyncImage(
                    model = request,
                    contentDescription = null,
                    imageLoader = loader,
                    modifier = Modifier.fillMaxSize(),
                    onSuccess = { successful = true },
                    onError = {
                        successful = false
                        index += 1
                    },
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}

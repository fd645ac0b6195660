package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import io.github.dalranor.sunnytv.core.model.MediaEntry

@Composable
fun MediaTitle(
    item: MediaEntry,
    fontSize: TextUnit = 40.sp,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.CenterStart,
) {
    val model = LocalAppModel.current
    val source = model.sources.firstOrNull { it.id == item.sourceId }
    val art = item.logo
    // Both flags are keyed on the item and its logo, so a failure or finished fade for one item
    // does not carry over to the next.
    var logoReady by remember(item.key, art) { mutableStateOf(false) }
    var logoFailed by remember(item.key, art) { mutableStateOf(false) }
    val context = LocalContext.current
    val motionScheme = LocalMotion.current

    // Without a logo, a known source, or after the logo failed to load, show the plain title
    if (art == null || source == null || logoFailed) {
        SunnyText(
            text = item.title,
            modifier = modifier,
            color = SunnyColors.text,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
            lineHeight = fontSize * 1.2f,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        return
    }

    val density = LocalDensity.current
    // The width scales with half the screen density, never below 720 or above 1440 pixels. At
    // density 3.0 it is 720 × 1.5 = 1080; at 1.0 it stays 720; at 4.0 it is capped at 1440.
    val targetWidthPx = (720 * (density.density / 2f).coerceAtLeast(1f)).toInt().coerceAtMost(1440)
    val request = remember(source.id, art, targetWidthPx) {
        ImageRequest.Builder(context)
            .data(model.app.media(source).imageUrl(art, targetWidthPx))
            .size(targetWidthPx, targetWidthPx / 3)
            .memoryCacheKey("${source.id}:${art.itemId}:Logo:${art.tag}:$targetWidthPx")
            .diskCacheKey("${source.id}:${art.itemId}:Logo:${art.tag}:$targetWidthPx")
            .crossfade(false)
            .build()
    }
    // This fits two title lines at 1.2× line height, with at least 75dp. Text and logo then share
    // one fixed height. At 40sp with no font scaling, that is 96dp.
    val reservedHeight = with(density) { (fontSize * 2.4f).toDp() }.coerceAtLeast(75.dp)
    val logoAlpha by animateFloatAsState(
        targetValue = if (logoReady) 1f else 0f,
        animationSpec = motionScheme.fade(300),
        label = "title-logo",
    )

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(reservedHeight),
        contentAlignment = alignment,
    ) {
        // The text title fades out while the logo fades in
        if (logoAlpha < 1f) {
            SunnyText(
                text = item.title,
                modifier = Modifier.graphicsLayer { alpha = 1f - logoAlpha },
                color = SunnyColors.text,
                fontSize = fontSize,
                fontWeight = FontWeight.Bold,
                lineHeight = fontSize * 1.2f,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
        AsyncImage(
            model = request,
            contentDescription = item.title,
            imageLoader = model.app.images(source),
            contentScale = ContentScale.Fit,
            onSuccess = { logoReady = true },
            onError = { logoFailed = true },
            alignment = alignment,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = logoAlpha },
        )
    }
}

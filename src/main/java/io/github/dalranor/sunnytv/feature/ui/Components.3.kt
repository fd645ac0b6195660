package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.request.ImageRequest
import coil.size.Precision
import coil.size.Scale
import io.github.dalranor.sunnytv.core.model.Artwork
import io.github.dalranor.sunnytv.core.model.ArtworkDirectionPolicy
import io.github.dalranor.sunnytv.core.model.ArtworkRequestPolicy
import io.github.dalranor.sunnytv.core.model.BannerArtworkPolicy
import io.github.dalranor.sunnytv.core.model.MediaEntry

/**
 * Shows one artwork for the entry, stepping through candidate artwork through shared state. If no
 * image can be requested it falls back to the shared preview, and then to a title card unless the
 * view is plain.
 */
@Composable
fun ArtworkView(
    item: MediaEntry,
    artwork: Artwork?,
    modifier: Modifier = Modifier,
    requestWidth: Int = 480,
    fit: Boolean = false,
    title: String = item.title,
    alignment: Alignment = Alignment.Center,
    candidates: List<Artwork>? = null,
    plain: Boolean = false,
    direction: Boolean? = null,
    onSelect: ((Artwork, Int) -> Unit)? = null,
) {
    val model = LocalAppModel.current
    // Null when no configured source matches the entry, which rules out any network image below.
    val source = model.sources.firstOrNull { it.id == item.sourceId }
    val sharedImage = LocalSharedMediaImage.current
    val strictBannerArtwork = LocalStrictBannerArtwork.current
    // plain 视图未指定方向时按非横向处理
    val effectiveDirection = direction ?: if (plain) false else null
    // Plain views never use the shared preview, neither as their image nor as placeholder.
    var sharedPreview = if (plain) {
        null
    } else {
        rememberSharedArtworkPreview(item, candidates)
    }
    // A shared preview whose size disagrees with the requested orientation is dropped, so a
    // wrong-shaped placeholder never flashes.
    if (
        sharedPreview != null &&
        effectiveDirection != null &&
        !ArtworkDirectionPolicy.accepts(
            sharedPreview.intrinsicWidth,
            sharedPreview.intrinsicHeight,
            effectiveDirection,
        )
    ) {
        sharedPreview = null
    }
    val bannerArtwork = remember(item, artwork, candidates, effectiveDirection, strictBannerArtwork) {
        // Order is priority: the explicit artwork first, then primary, thumb and backdrop, with
        // duplicates removed.
        val pool = listOfNotNull(artwork, item.primary, item.thumb, item.backdrop).distinct()
        val base = candidates ?: pool
        val ordered = (
            if (strictBannerArtwork && base.isEmpty()) {
                pool + listOfNotNull(item.inheritedPrimary) + item.nativeArtworkCandidates
            } else {
                base
            }
            ).distinct()
        if (effectiveDirection != null && !strictBannerArtwork) {
            // Artwork of unknown orientation is kept; only a known conflicting orientation is
            // removed.
            ordered.filter { candidate ->
                val known = ArtworkDirectionPolicy.knownDirection(candidate)
                known == null || known == effectiveDirection
            }
        } else {
            // The strict path is capped at 32 candidates; the filtered path is not.
            ordered.distinct().take(32)
        }
    }
    // 非严格模式下指定方向时，过滤后的候选之后接上未过滤的原始候选作回落
    val displayArtwork = remember(artwork, item, candidates, bannerArtwork, direction, strictBannerArtwork) {
        if (direction != null && !strictBannerArtwork) {
            bannerArtwork + (candidates ?: listOfNotNull(artwork, item.primary, item.thumb, item.backdrop).distinct())
        } else {
            bannerArtwork
        }
    }
    // The index restarts at 0 whenever the item, source or candidate inputs change. The state
    // object goes to onPainterState, which may move it.
    val bannerIndexState = remember(item.key, source, artwork, candidates, plain, direction, strictBannerArtwork) {
        mutableIntStateOf(0)
    }
    val bannerIndex by bannerIndexState
    val oppositeBannerArtworkState = remember(item.key, source, artwork, candidates, plain, direction, strictBannerArtwork) {
        mutableStateOf<OppositeBannerArtwork?>(null)
    }
    val oppositeBannerArtwork by oppositeBannerArtworkState
    // 严格横幅在候选耗尽后改显示反向图
    val showingOpposite = strictBannerArtwork && bannerIndex >= displayArtwork.size && oppositeBannerArtwork != null
    // Fallback entries past the filtered list are shown without the orientation check. Strict mode
    // stays directional for every index.
    val directional = effectiveDirection != null &&
        !showingOpposite &&
        (strictBannerArtwork || bannerIndex < bannerArtwork.size)
    val selected = if (showingOpposite) {
        oppositeBannerArtwork?.art
    } else {
        // Past the end this is null, so the box falls through to the preview or the title card.
        displayArtwork.getOrNull(bannerIndex)
    }
    // The measured ratio and the exhausted flag are tied to the selected artwork and reset when it
    // changes.
    val selectedAspectRatioState = remember(item.key, source, selected, effectiveDirection, strictBannerArtwork, showingOpposite) {
        mutableStateOf<Float?>(null)
    }
    val selectedAspectRatio by selectedAspectRatioState
    val exhaustedState = remember(item.key, source, selected, effectiveDirection, strictBannerArtwork, showingOpposite) {
        mutableStateOf(false)
    }
    // Runs after each committed composition. It clears the shared preview only for this item, when
    // it contradicts the strict orientation, so other views stop reusing it.
    SideEffect {
        if (
            strictBannerArtwork &&
            !showingOpposite &&
            effectiveDirection != null &&
            sharedImage != null &&
            sharedImage.itemKey == item.key
        ) {
            val preview = sharedImage.preview?.get()
            if (
                preview != null &&
                !ArtworkDirectionPolicy.accepts(preview.intrinsicWidth, preview.intrinsicHeight, effectiveDirection)
            ) {
                sharedImage.preview = null
                sharedImage.previewArtwork = null
            }
        }
    }
    val activePainterState = remember(item.key, source, selected, effectiveDirection, strictBannerArtwork, showingOpposite) {
        // When the opposite image is shown, its already-loaded painter is the start value, which
        // avoids a blank frame.
        mutableStateOf<Painter?>(if (showingOpposite) oppositeBannerArtwork?.painter else null)
    }
    val transparent = remember { ColorPainter(Color.Transparent) }
    val painters = remember(item.key, source, selected, effectiveDirection, strictBannerArtwork, showingOpposite) {
        // A single slot shared by the transform and onState callbacks. Writing to it never
        // triggers recomposition.
        arrayOfNulls<Painter?>(1)
    }
    val boxSizeState = remember { mutableStateOf(IntSize.Zero) }
    var boxSize by boxSizeState
    // Remembered so the onSizeChanged modifier gets the same lambda on every recomposition.
    val updateBoxSize = remember { { size: IntSize -> boxSize = size } }
    Box(
        modifier
            .onSizeChanged(updateBoxSize)
            .background(if (plain) SunnyColors.background else SunnyColors.surface),
        contentAlignment = Alignment.Center,
    ) {
        // Strict banners wait for the first measured size because the crop is computed from the
        // box dimensions.
        if (
            selected != null &&
            source != null &&
            source.isMediaServer &&
            (!strictBannerArtwork || boxSize != IntSize.Zero)
        ) {
            val media = remember(source) { model.app.media(source) }
            val view = LocalView.current
            val pixelsPerDp = LocalDensity.current.density
            val lean = model.app.lean(model.settings)
            val serverWidth = ArtworkRequestPolicy.width(
                requestDp = requestWidth,
                pixelsPerDp = pixelsPerDp,
                highQualityArtwork = model.settings.highQualityArtwork,
                lean = lean,
                viewWidth = view.width,
                viewHeight = view.height,
            )
            val crop = if (strictBannerArtwork) {
                ArtworkRequestPolicy.bannerCropSize(
                    handoffWidth = serverWidth,
                    actualWidth = boxSize.width,
                    actualHeight = boxSize.height,
                    landscape = effectiveDirection!!,
                    lean = lean,
                    fallbackAspectRatio = selectedAspectRatio ?: selected.aspectRatio,
                    oppositeBannerLoaded = showingOpposite && selectedAspectRatio != null,
                )
            } else {
                null
            }
            val displayWidth = crop?.width ?: serverWidth
            val context = LocalContext.current
            // Lean mode drops the fade. Plain views also pass 0 to crossfade below.
            val fadeDuration = if (lean) 0 else LocalMotion.current.duration(300)
            val hasArtworkAction = onSelect != null
            val imageRequest = remember(
                selected,
                serverWidth,
                crop,
                source,
                fadeDuration,
                fit,
                item.type,
                sharedPreview,
                hasArtworkAction,
                plain,
                direction,
                strictBannerArtwork,
            ) {
                // The memory key includes the crop and orientation. The disk key uses only the
                // server width, so different crops of one download share a disk entry.
                val cacheKey = crop?.let {
                    BannerArtworkPolicy.cropCacheKey(source.id, selected, it, effectiveDirection!!)
                } ?: ArtworkRequestPolicy.cacheKey(source.id, selected, displayWidth, direction)
                // Fetched at the crop's server width but decoded to the crop size.
                // Precision.INEXACT lets a larger cached bitmap satisfy the request.
                ImageRequest.Builder(context)
                    .data(media.imageUrl(selected, crop?.serverWidth ?: displayWidth))
                    .size(crop?.width ?: displayWidth, crop?.height ?: ArtworkRequestPolicy.height(selected, item.type, displayWidth, fit, direction))
                    .precision(Precision.INEXACT)
                    .also { builder ->
                        crop?.let { builder.scale(Scale.FILL) }
                    }
                    .memoryCacheKey(cacheKey)
                    .diskCacheKey(
                        crop?.let { BannerArtworkPolicy.encodedCacheKey(source.id, selected, it.serverWidth) }
                            ?: cacheKey,
                    )
                    .apply {
                        if (hasArtworkAction || strictBannerArtwork) {
                            // Passing memoryCacheKey = null keeps this width out of the memory
                            // cache key.
                            setParameter("sunnytv.artworkWidth", crop?.serverWidth ?: displayWidth, memoryCacheKey = null)
                        }
                    }
                    .placeholder(sharedPreview)
                    .error(sharedPreview)
                    .crossfade(if (plain) 0 else fadeDuration)
                    .build()
            }
            // Changing these keys creates a fresh AsyncImage, so a painter from the previous
            // artwork is never reused.
            key(selected, directional, effectiveDirection, strictBannerArtwork) {
                AsyncImage(
                    model = imageRequest,
                    contentDescription = item.title,
                    imageLoader = model.app.images(source),
                    modifier = Modifier.fillMaxSize(),
                    transform = remember(directional, effectiveDirection, activePainterState, transparent, painters) {
                        { state: AsyncImagePainter.State ->
                            transformPainterState(directional, effectiveDirection, transparent, activePainterState, painters, state)
                        }
                    },
                    onState = remember(
                        directional,
                        effectiveDirection,
                        strictBannerArtwork,
                        activePainterState,
                        oppositeBannerArtworkState,
                        selected,
                        painters,
                        bannerIndexState,
                        showingOpposite,
                        crop,
                        exhaustedState,
                        serverWidth,
                        lean,
                        selectedAspectRatioState,
                        sharedImage,
                        item,
                        onSelect,
                    ) {
                        { state: AsyncImagePainter.State ->
                            onPainterState(
                                directional,
                                effectiveDirection,
                                strictBannerArtwork,
                                selected,
                                painters,
                                showingOpposite,
                                crop,
                                serverWidth,
                                lean,
                                sharedImage,
                                activePainterState,
                                oppositeBannerArtworkState,
                                bannerIndexState,
                                exhaustedState,
                                boxSizeState,
                                selectedAspectRatioState,
                                item,
                                onSelect,
                                state,
                            )
                        }
                    },
                    alignment = alignment,
                    contentScale = if (fit) ContentScale.Fit else ContentScale.Crop,
                )
            }
        } else if (sharedPreview != null) {
            // There is no media-server image to request here, so only the preview is shown.
            AsyncImage(
                model = sharedPreview,
                contentDescription = item.title,
                modifier = Modifier.fillMaxSize(),
                alignment = alignment,
                contentScale = if (fit) ContentScale.Fit else ContentScale.Crop,
            )
        } else if (!plain) {
            // Title card used when there is no image at all. Plain views show just the background
            // instead.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.linearGradient(
                            listOf(SunnyColors.surfaceRaised, SunnyColors.background),
                        ),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                SunnyText(
                    title,
                    modifier = Modifier.padding(20.dp),
                    color = SunnyColors.secondary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                )
            }
        }
    }
}

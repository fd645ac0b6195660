package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImagePainter
import io.github.dalranor.sunnytv.core.model.Artwork
import io.github.dalranor.sunnytv.core.model.ArtworkDirectionPolicy
import io.github.dalranor.sunnytv.core.model.ArtworkRequestPolicy
import io.github.dalranor.sunnytv.core.model.MediaEntry
import java.lang.ref.WeakReference

private fun artworkViewCount(state: MutableIntState): Int =
    state.intValue

private fun artworkViewOppositeBanner(state: MutableState<OppositeBannerArtwork?>): OppositeBannerArtwork? =
    state.value

private fun artworkViewRatio(state: MutableState<Float?>): Float? =
    state.value

private fun artworkViewApplied(state: MutableState<Boolean>): Boolean =
    state.value

private fun setArtworkViewApplied(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun artworkViewPainter(state: MutableState<Painter?>): Painter? =
    state.value

private fun artworkViewSize(state: MutableState<IntSize>): IntSize =
    state.value

private fun setArtworkViewSize(state: MutableState<IntSize>, value: IntSize) {
    state.value = value
}

private fun artworkViewStateTransform(
    checkDirection: Boolean,
    isBanner: Boolean?,
    fallbackPainter: ColorPainter,
    painterState: MutableState<Painter?>,
    previousPainterHolder: Array<Painter?>,
    state: AsyncImagePainter.State,
): AsyncImagePainter.State = when {
    // A rejected Success is swapped for the held painter, or the fallback colour, so a
    // wrong-orientation image is never drawn. Its own painter is kept in previousPainterHolder[0]
    // for the opposite-banner record. isBanner must be non-null whenever checkDirection is true,
    // or !! throws.
    checkDirection && state is AsyncImagePainter.State.Success &&
        !ArtworkDirectionPolicy.accepts(
            state.result.drawable.intrinsicWidth,
            state.result.drawable.intrinsicHeight,
            isBanner!!,
        ) -> {
        state.copy(painter = artworkViewPainter(painterState) ?: fallbackPainter).also {
            previousPainterHolder[0] = state.painter
        }
    }

    // While a new request loads, keep drawing the held painter so the view does not go blank
    // between sizes.
    state is AsyncImagePainter.State.Loading -> artworkViewPainter(painterState)
        ?.let { state.copy(painter = it) }
        ?: state

    // On error, keep drawing the held painter instead of the error state.
    state is AsyncImagePainter.State.Error -> artworkViewPainter(painterState)
        ?.let { state.copy(painter = it) }
        ?: state

    else -> state
}

private fun artworkViewStateListener(
    checkDirection: Boolean,
    isBanner: Boolean?,
    allowOppositeFallback: Boolean,
    artwork: Artwork,
    previousPainterHolder: Array<Painter?>,
    isOppositeFallback: Boolean,
    requestedCropSize: ArtworkRequestPolicy.CropSize?,
    upgradeIndex: Int,
    preferSmallImage: Boolean,
    sharedOrigin: SharedMediaOrigin?,
    painterState: MutableState<Painter?>,
    oppositeBannerState: MutableState<OppositeBannerArtwork?>,
    failedCountState: MutableIntState,
    upgradeRatioAppliedState: MutableState<Boolean>,
    viewSizeState: MutableState<IntSize>,
    upgradeRatioState: MutableState<Float?>,
    entry: MediaEntry,
    onArtworkWidthResolved: ((Artwork, Int) -> Unit)?,
    state: AsyncImagePainter.State,
) {
    when (state) {
        is AsyncImagePainter.State.Success -> {
            if (checkDirection && !ArtworkDirectionPolicy.accepts(
                    state.result.drawable.intrinsicWidth,
                    state.result.drawable.intrinsicHeight,
                    isBanner!!,
                )
            ) {
                // Record an opposite banner only once, only while nothing is held, and only for
                // positive dimensions. Its painter is the one the transform kept for this rejected
                // result.
                if (
                    allowOppositeFallback &&
                    artworkViewPainter(painterState) == null &&
                    artworkViewOppositeBanner(oppositeBannerState) == null &&
                    state.result.drawable.intrinsicWidth > 0 &&
                    state.result.drawable.intrinsicHeight > 0
                ) {
                    setArtworkViewOppositeBanner(
                        oppositeBannerState,
                        OppositeBannerArtwork(artwork, previousPainterHolder[0]),
                    )
                }
                // A rejection counts as a failure only when no earlier image is on screen.
                if (artworkViewPainter(painterState) == null) {
                    setArtworkViewCount(failedCountState, artworkViewCount(failedCountState) + 1)
                }
                // Returning here skips the width report and the shared preview, so a rejected
                // image never counts as resolved.
                return
            }
            // An accepted primary load replaces any opposite-banner fallback.
            if (!isOppositeFallback && artworkViewOppositeBanner(oppositeBannerState) != null) {
                setArtworkViewOppositeBanner(oppositeBannerState, null)
            }
            // Evaluate the banner quality ratio once per view; a non-null ratio
            // promotes the loaded painter and marks the upgrade as applied.
            val ratio = if (requestedCropSize != null && !artworkViewApplied(upgradeRatioAppliedState)) ArtworkRequestPolicy.bannerQualityRatio(
                cropSize = requestedCropSize,
                index = upgradeIndex,
                viewWidth = artworkViewSize(viewSizeState).width,
                viewHeight = artworkViewSize(viewSizeState).height,
                isBanner = isBanner!!,
                preferSmallImage = preferSmallImage,
                loadedWidth = state.result.drawable.intrinsicWidth,
                loadedHeight = state.result.drawable.intrinsicHeight,
                loadedSampled = state.result.isSampled,
                isOppositeFallback = isOppositeFallback,
            ) else null
            if (ratio != null) {
                // Hold this painter so it keeps showing while the larger request loads.
                setArtworkViewPainter(painterState, state.painter)
                setArtworkViewApplied(upgradeRatioAppliedState, true)
                setArtworkViewRatio(upgradeRatioState, ratio)
            } else if (artworkViewApplied(upgradeRatioAppliedState) || isOppositeFallback) {
                // The requested crop width has loaded, so the held painter is no longer needed.
                if (
                    state.result.request.parameters.value<Any>("sunnytv.artworkWidth") ==
                        requestedCropSize?.serverWidth
                ) {
                    setArtworkViewPainter(painterState, null)
                    // Also drop the fallback's own painter reference once the target width is
                    // showing.
                    if (isOppositeFallback && artworkViewOppositeBanner(oppositeBannerState)?.painter != null) {
                        setArtworkViewOppositeBanner(
                            oppositeBannerState,
                            artworkViewOppositeBanner(oppositeBannerState)?.copy(painter = null),
                        )
                    }
                }
            }
            // Update the shared preview only for the matching entry; WeakReference keeps the
            // drawable from being retained here.
            val sharedTarget = sharedOrigin
                ?.takeIf { it.itemKey == entry.key }
            sharedTarget?.let {
                it.preview = WeakReference(state.result.drawable)
                it.previewArtwork = artwork
            }
            // The width is reported only when the request carried the width parameter.
            val upgradedWidth = state.result.request.parameters.value<Int>("sunnytv.artworkWidth")
            if (upgradedWidth != null) onArtworkWidthResolved?.invoke(artwork, upgradedWidth)
        }

        is AsyncImagePainter.State.Error -> {
            // A failed request counts toward failures only if no painter is held; a held image
            // stays visible.
            if (artworkViewPainter(painterState) == null) {
                setArtworkViewCount(failedCountState, artworkViewCount(failedCountState) + 1)
            }
        }

        else -> Unit
    }
}

@Composable
fun SectionTitle(title: String, actionText: String = "", onAction: (() -> Unit)? = null) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 20.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        SunnyText(title, Modifier.weight(1f), SunnyColors.text, 19.sp, fontWeight = FontWeight.SemiBold)
        // onAction takes precedence. A blank actionText gets the default label, and the key is
        // unique per title. Without onAction, actionText is shown as plain, non-clickable text.
        if (onAction != null) {
            Action(
                text = actionText.ifBlank { "查看全部  ›" },
                key = "more:$title",
                onClick = onAction
            )
        } else if (actionText.isNotBlank()) {
            SunnyText(actionText, color = SunnyColors.secondary, fontSize = 12.sp)
        }
    }
}

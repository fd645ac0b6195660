/*
 * Animates the tile artwork whenever the shown media entry changes, fading and sliding the old
 * entry out while the new one slides in. The direction state picks which side the new entry enters
 * from, and all other parameters go straight through to TvAccordionFocusTileArtwork.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.Dp

import io.github.dalranor.sunnytv.core.model.MediaEntry

/**
 * Holds no state of its own: direction is only read and artworkExpanded is only forwarded, so the
 * caller owns both.
 */
@Composable
internal fun TvAccordionFocusTileContent(
    entry: MediaEntry,
    motion: MotionTokens,
    direction: MutableIntState,
    weights: List<Animatable<Float, AnimationVector1D>>,
    slot: Int,
    wide: Dp,
    index: Int,
    narrowArtworkWidth: Int,
    stableTitleWidth: Dp,
    artworkExpanded: MutableIntState,
) {
    // contentKey means only a change of key starts a transition. With a 600px wide item and
    // direction 1, the new entry starts 100px to the right and the old one leaves toward -100px;
    // direction -1 mirrors this. clip = false lets both draw outside the bounds while the size
    // changes.
    AnimatedContent(
        targetState = entry,
        transitionSpec = {
            (fadeIn(motion.fade(320), initialAlpha = 0f) +
                slideInHorizontally(motion.fade(320)) { full -> full / 6 * direction.intValue }) togetherWith
                (fadeOut(motion.fade(320), targetAlpha = 0f) +
                    slideOutHorizontally(motion.fade(320)) { full -> -full / 6 * direction.intValue }) using
                SizeTransform(clip = false)
        },
        label = "shelf-media",
        contentKey = { current -> current.key },
    ) { media ->
        TvAccordionFocusTileArtwork(
            entry = media,
            weights = weights,
            slot = slot,
            wide = wide,
            index = index,
            narrowArtworkWidth = narrowArtworkWidth,
            stableTitleWidth = stableTitleWidth,
            artworkExpanded = artworkExpanded,
        )
    }
}

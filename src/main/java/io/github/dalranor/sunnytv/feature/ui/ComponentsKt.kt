/*
 * Private composables that pass all their parameters unchanged, by position and in declaration
 * order, to shared UI composables: SectionTitle, MediaShelf, LibraryCard, FocusTile,
 * PosterRatingBadge, MediaCard and MediaTitle. None of them holds state or adds logic, so focus,
 * clicks and recomposition behave exactly as in the called composable. Because the arguments are
 * positional, each wrapper's parameter order must track the target's signature. If two neighboring
 * parameters of the same type were reordered, the code would still compile but their meanings
 * would swap. MediaShelf and MediaTitle each have two identical wrappers.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import io.github.dalranor.sunnytv.core.model.MediaEntry

// Private helpers that re-invoke the media and section composables declared elsewhere in this
// file with the same arguments.
@Suppress("NOTHING_TO_INLINE")
@Composable
private fun SectionTitleRestart(
    title: String,
    subtitle: String,
    onClick: (() -> Unit),
) {
    // The wrapper returns Unit, so returning this call compiles only if SectionTitle also yields
    // Unit.
    return SectionTitle(
        title,
        subtitle,
        onClick,
    )
}

@Suppress("NOTHING_TO_INLINE")
@Composable
private fun MediaShelfRestartA(
    title: String,
    items: List<MediaEntry>,
    active: Boolean,
    onItemClick: (MediaEntry) -> Unit,
    initialFocusRequester: FocusRequester,
    onItemFocused: (MediaEntry) -> Unit,
    contentPadding: Dp,
    modifier: Modifier,
) {
    // The wrapper declares no default values, so callers must supply every argument.
    return MediaShelf(
        title,
        items,
        active,
        onItemClick,
        initialFocusRequester,
        onItemFocused,
        contentPadding,
        modifier,
    )
}

@Suppress("NOTHING_TO_INLINE")
@Composable
private fun MediaShelfRestartB(
    title: String,
    items: List<MediaEntry>,
    active: Boolean,
    onItemClick: (MediaEntry) -> Unit,
    initialFocusRequester: FocusRequester,
    onItemFocused: (MediaEntry) -> Unit,
    contentPadding: Dp,
    modifier: Modifier,
) {
    // This body is the same as MediaShelfRestartA, so a change to MediaShelf's parameters must be
    // made in both wrappers.
    return MediaShelf(
        title,
        items,
        active,
        onItemClick,
        initialFocusRequester,
        onItemFocused,
        contentPadding,
        modifier,
    )
}

@Suppress("NOTHING_TO_INLINE")
@Composable
private fun LibraryCardRestart(
    entry: MediaEntry,
    modifier: Modifier,
    onClick: (() -> Unit),
    onLongClick: (() -> Unit),
) {
    // The click and long-click callbacks are passed as they are, without wrapping.
    return LibraryCard(
        entry,
        modifier,
        onClick,
        onLongClick,
    )
}

@Suppress("NOTHING_TO_INLINE")
@Composable
private fun FocusTileRestart(
    title: String,
    modifier: Modifier,
    active: Boolean,
    showContent: Boolean,
    shape: Shape,
    showCount: Boolean,
    showProgress: Boolean,
    showProgressBar: Boolean,
    showNewBadge: Boolean,
    showDateBadge: Boolean,
    showCornerRating: Boolean,
    showImage: Boolean,
    posterGlow: Boolean,
    showNativePosterArtwork: Boolean,
    showMeta: Boolean,
    showTitle: Boolean,
    requestFocus: Boolean,
    onClick: (() -> Unit),
    onLongClick: (() -> Unit),
    onFocus: (() -> Unit),
    entry: MediaEntry,
    content: @Composable BoxScope.(Boolean) -> Unit,
) {
    // The twelve Boolean flags from showCount to requestFocus are adjacent, so any mismatch in
    // their order would silently toggle the wrong feature. The content lambda takes a Boolean,
    // runs in BoxScope and is forwarded untouched.
    return FocusTile(
        title,
        modifier,
        active,
        showContent,
        shape,
        showCount,
        showProgress,
        showProgressBar,
        showNewBadge,
        showDateBadge,
        showCornerRating,
        showImage,
        posterGlow,
        showNativePosterArtwork,
        showMeta,
        showTitle,
        requestFocus,
        onClick,
        onLongClick,
        onFocus,
        entry,
        content,
    )
}

@Suppress("NOTHING_TO_INLINE")
@Composable
private fun PosterRatingBadgeRestart(
    rating: Double,
    modifier: Modifier,
) {
    // The Double rating is forwarded without rounding or a range check.
    return PosterRatingBadge(
        rating,
        modifier,
    )
}

@Suppress("NOTHING_TO_INLINE")
@Composable
private fun MediaCardRestart(
    entry: MediaEntry,
    active: Boolean,
    showBuiltInTitle: Boolean,
    onClick: (() -> Unit),
    onLongClick: (() -> Unit),
    onFocus: (() -> Unit),
    imageUrlOverride: String,
    modifier: Modifier,
) {
    // imageUrlOverride is a non-null String, so callers must always pass a value; no substitution
    // happens here.
    return MediaCard(
        entry,
        active,
        showBuiltInTitle,
        onClick,
        onLongClick,
        onFocus,
        imageUrlOverride,
        modifier,
    )
}

@Suppress("NOTHING_TO_INLINE")
@Composable
private fun MediaTitleRestartA(
    entry: MediaEntry,
    color: Color,
    modifier: Modifier,
    alignment: Alignment,
) {
    return MediaTitle(
        entry,
        color,
        modifier,
        alignment,
    )
}

@Suppress("NOTHING_TO_INLINE")
@Composable
private fun MediaTitleRestartB(
    entry: MediaEntry,
    color: Color,
    modifier: Modifier,
    alignment: Alignment,
) {
    // This body is the same as MediaTitleRestartA and must be kept in step with it.
    return MediaTitle(
        entry,
        color,
        modifier,
        alignment,
    )
}

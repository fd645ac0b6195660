/*
 * Builds the home screen's hero area: the featured title with its subtitle and format badges, up
 * to two quick-resume tiles, and a rotating banner carousel, plus a separate scrolling row of
 * resume cards. HomeHeroContent owns two FocusRequesters and shares them between the quick-resume
 * tiles and RotatingHeroCards, so D-pad keys can move focus between the tiles and the carousel or
 * leave the hero through onExitDown. RotatingHeroCards clamps the selection, chooses an artwork
 * policy from the carousel id, and hands everything to carouselDualBanner. The layout is a
 * bottom-aligned column on compact screens and a 40/60 row otherwise.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.dalranor.sunnytv.core.model.Artwork
import io.github.dalranor.sunnytv.core.model.BannerArtworkPolicy
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.MediaFormatBadge
import io.github.dalranor.sunnytv.core.model.MediaLogic
import io.github.dalranor.sunnytv.core.model.Presentation
import io.github.dalranor.sunnytv.core.model.SourceKind
import io.github.dalranor.sunnytv.feature.AppModel

/**
 * Renders a titled, horizontally scrolling row of resume cards that all share one computed width.
 * Entry keys are used as lazy item keys, so they must be unique within the entries shown, since
 * lazy lists reject duplicate keys.
 */
@Composable
fun HomeResumeRow(resume: List<MediaEntry>, onPlay: (MediaEntry, Boolean) -> Unit) {
    val model = LocalAppModel.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("home:resume"),
    ) {
        // The title gets the same start gutter as the row's content padding, so it lines up with
        // the first card rather than with the focus-shadow margin.
        Box(Modifier.padding(start = focusShadowGutter), contentAlignment = Alignment.TopStart) {
            SectionTitle(title = "继续播放")
        }
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            val gutter = 14.dp
            // Two cards per row, clamped between 80dp and 240dp
            val wide = ((maxWidth - gutter) / 2).coerceAtLeast(80.dp)
            // Worked widths: at maxWidth 400dp, (400 − 14) / 2 = 193dp, which stays under the
            // 240dp cap; at 600dp, 293dp is capped to 240dp; at 150dp, 68dp is raised to 80dp.
            val cardWidth = minOf(240.dp, wide)
            StableLazyRow(
                modifier = Modifier.fillMaxWidth().testTag("home:resume-cards"),
                contentPadding = PaddingValues(
                    start = focusShadowGutter,
                    top = focusShadowTopGutter,
                    end = focusShadowGutter,
                    bottom = focusShadowBottomGutter,
                ),
                horizontalArrangement = Arrangement.spacedBy(gutter),
            ) {
                // Caps the row at 32 composed cards, however long the resume list is.
                val resumeDisplay = resume.take(32)
                items(resumeDisplay.size, key = { resumeDisplay[it].key }) { index ->
                    ResumeCard(entry = resumeDisplay[index], width = cardWidth, model = model, onPlay = onPlay)
                }
            }
        }
    }
}

/**
 * Shows a banner carousel over the candidate entries and reports every selection change through
 * onSelect. It composes nothing when items is empty, which also lets the index clamp below assume
 * at least one element.
 */
@Composable
fun RotatingHeroCards(
    items: List<MediaEntry>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    carouselId: String = "home-carousel",
    focusRequester: FocusRequester? = null,
    onFocusIn: (() -> Unit)? = null,
    onExitDown: (() -> Unit)? = null,
) {
    if (items.isEmpty()) return
    val model = LocalAppModel.current
    val tokens = LocalMotion.current
    val wide = !bannerViewportPortrait()
    // The clamp keeps an out-of-range selection from crashing: with 5 items, selected 7 becomes 4
    // and −1 becomes 0.
    val index = selected.coerceIn(items.indices)
    val entry = items[index]
    // These wrappers let the long-lived lambdas passed to the banner read the latest callbacks and
    // index without being rebuilt on each recomposition.
    val currentOnSelect by rememberUpdatedState(onSelect)
    val currentIndex by rememberUpdatedState(index)
    val currentOnFocusIn by rememberUpdatedState(onFocusIn)
    val currentOnExitDown by rememberUpdatedState(onExitDown)

    // Library carousels skip Emby artwork rules for UGREEN sources
    fun artwork(media: MediaEntry): List<Artwork> {
        // For library carousels, the flag is false when no source matches media.sourceId, as well
        // as for non-Emby sources and Ugreen sources.
        return if (carouselId.startsWith("library-carousel")) {
            val source = model.sources.firstOrNull { it.id == media.sourceId }
            BannerArtworkPolicy.library(
                media, wide,
                source != null && source.kind == SourceKind.EMBY && !source.isUgreen,
            )
        } else {
            BannerArtworkPolicy.home(media, wide)
        }
    }

    // This counter is remembered for the lifetime of the composable and, unlike contentKey, is not
    // reset when the item set changes.
    val hovered = remember { mutableIntStateOf(1) }
    // Reset whenever the set of item keys changes
    val contentKey = remember(items.map { it.key }) { mutableIntStateOf(0) }
    // Steps the selection by delta through Presentation.next and reports the result. It reads
    // currentIndex at call time, so repeated presses move from the latest selection rather than
    // from the one captured at composition.
    val side: (Int) -> Unit = { delta ->
        currentOnSelect(Presentation.next(currentIndex, delta, items.size, true))
    }
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // The local artwork function is passed by reference, so the banner asks for artwork per
        // entry and always uses this carousel's policy and the current orientation.
        carouselDualBanner(
            items, tokens, carouselId, contentKey,
            onSelect = currentOnSelect, bannerWide = wide, model = model,
            parentFocus = focusRequester, onFocusActive = currentOnFocusIn, side = side,
            onExitDown = currentOnExitDown, entry = entry, runs = hovered, index = index,
            artwork = ::artwork,
        )
    }
}

/**
 * Lays out the hero text, the quick-resume controls and the carousel. Focus is wired so that Up
 * from a tile returns to the carousel and Down leaves the hero through onExitDown.
 */
@Composable
fun HomeHeroContent(
    hero: MediaEntry?,
    candidates: List<MediaEntry>,
    selected: Int,
    onSelect: (Int) -> Unit,
    resume: List<MediaEntry>,
    onExitDown: () -> Unit,
    onPlay: (MediaEntry, Boolean) -> Unit,
    sampleFormats: List<MediaFormatBadge> = emptyList(),
) {
    val compact = LocalCompact.current
    // Both requesters are remembered, so focus targets survive recomposition. carouselFocus goes
    // to the carousel, and cardFocus is attached only to the first quick-resume tile.
    val carouselFocus = remember { FocusRequester() }
    val cardFocus = remember { FocusRequester() }
    // exitDown is read inside key handlers and carousel callbacks, so it must reflect the newest
    // onExitDown.
    val exitDown by rememberUpdatedState(onExitDown)
    val insetFn = LocalFloatingNavInset.current
    // Falls back to sampleFormats only when the hero yields no featured formats.
    val formats = featuredMediaFormats(hero).ifEmpty { sampleFormats }
    val short = shortMediaBanner

    @Composable
    fun HeroCopy() {
        // A short banner takes precedence over compact mode, giving 6dp spacing; compact alone
        // gives 9dp, and the wide layout gives 13dp.
        Column(verticalArrangement = Arrangement.spacedBy(if (short) 6.dp else if (compact) 9.dp else 13.dp)) {
            if (hero != null) {
                MediaTitle(item = hero, fontSize = if (short || compact) 29.sp else 40.sp)
            } else {
                SunnyText("暂无推荐", color = SunnyColors.text, fontSize = 28.sp)
            }
            val subtitle = hero?.subtitle.orEmpty()
            // A null hero gives an empty subtitle, so this block appears only when there is a
            // subtitle or at least one format badge.
            if (subtitle.isNotBlank() || formats.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    if (subtitle.isNotBlank()) {
                        SunnyText(subtitle, color = SunnyColors.secondary, fontSize = 12.sp, marquee = false)
                    }
                    // Supplying sample formats turns badges on regardless of the user's
                    // media-badge setting.
                    MediaFormatStrip(
                        badges = formats,
                        id = "home:formats",
                        badgesEnabled = sampleFormats.isNotEmpty() || LocalAppModel.current.settings.mediaBadgesEnabled,
                    )
                }
            }
        }
    }

    @Composable
    fun ResumeControls() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SunnyText("向下查看更多媒体  ↓", color = SunnyColors.secondary, fontSize = 11.sp)
            if (resume.isNotEmpty()) {
                SunnyText("继续播放", color = SunnyColors.secondary, fontSize = 11.sp)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // At most two tiles are shown, and each takes an equal share of the row width.
                    val quick = resume.take(2)
                    quick.forEachIndexed { index, media ->
                        FocusTile(
                            id = "quick-resume:${media.key}",
                            modifier = Modifier
                                .weight(1f)
                                .then(if (index == 0) Modifier.focusRequester(cardFocus) else Modifier)
                                .onPreviewKeyEvent { event ->
                                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                    // Only key-down events are handled; key-up and unlisted keys
                                    // return false and continue to normal focus handling.
                                    when (event.key) {
                                        Key.DirectionUp -> {
                                            carouselFocus.requestFocus()
                                            true
                                        }

                                        Key.DirectionDown -> {
                                            exitDown()
                                            true
                                        }

                                        // Left from the first tile is left to default focus
                                        // search, while Left from the second tile jumps back to
                                        // the first through cardFocus.
                                        Key.DirectionLeft -> if (index == 0) false else {
                                            cardFocus.requestFocus()
                                            true
                                        }

                                        // Right on the last tile leaves the hero. With a single
                                        // resume entry, index 0 is also the last index, so Right
                                        // exits immediately.
                                        Key.DirectionRight -> if (index == quick.lastIndex) {
                                            exitDown()
                                            true
                                        } else {
                                            false
                                        }

                                        else -> false
                                    }
                                },
                            shape = sunnyShape(24.dp),
                            onClick = { onPlay(media, false) },
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(48.dp)
                                    .padding(horizontal = 8.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The 32dp circle requests its artwork at width 128.
                                ArtworkView(
                                    item = media, artwork = media.primary,
                                    modifier = Modifier
                                        .size(32.dp)
                                        .clip(CircleShape),
                                    requestWidth = 128,
                                )
                                Column(modifier = Modifier.weight(1f)) {
                                    SunnyText(
                                        media.title,
                                        color = SunnyColors.text,
                                        fontSize = 11.sp,
                                        lineHeight = 14.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        marquee = false,
                                    )
                                    // The remaining time comes from MediaLogic.remainingMinutes,
                                    // given the entry's position and duration in milliseconds.
                                    SunnyText(
                                        "剩余 ${MediaLogic.remainingMinutes(media.positionMs, media.durationMs)} 分钟",
                                        color = SunnyColors.secondary,
                                        fontSize = 9.sp,
                                        lineHeight = 12.sp,
                                        maxLines = 1,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    val carouselDown: () -> Unit = { exitDown() }
    // The orientation is computed once here and provided to descendants through
    // LocalBannerPortrait, while RotatingHeroCards computes its own from bannerViewportPortrait.
    val portrait = bannerViewportPortrait()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        CompositionLocalProvider(LocalBannerPortrait provides portrait) {
        // Compact layout stacks the copy, the controls and the carousel against the bottom edge.
        // The bottom padding adds the floating navigation inset, so an inset of 56dp gives 76dp.
        if (compact) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 18.dp)
                    .padding(top = pageTopPadding, bottom = 20.dp + insetFn),
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.Bottom),
            ) {
                HeroCopy()
                ResumeControls()
                // The focus-in callback is supplied only when resume has entries, because only
                // then is cardFocus attached to a tile.
                RotatingHeroCards(
                    items = candidates, selected = selected, onSelect = onSelect,
                    focusRequester = carouselFocus,
                    onFocusIn = if (resume.isNotEmpty()) ({ cardFocus.requestFocus() }) else null,
                    onExitDown = carouselDown,
                )
            }
        } else {
            // The wide layout gives 40% of the width to the copy column and 60% to the carousel,
            // with both aligned to the bottom edge.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 30.dp)
                    .padding(top = pageTopPadding, bottom = 28.dp + insetFn),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                Column(Modifier.weight(0.4f).fillMaxHeight(), verticalArrangement = Arrangement.Bottom) {
                    HeroCopy()
                    // The gap between the hero copy and the resume controls halves, from 18dp to
                    // 9dp, when the banner is short.
                    Spacer(Modifier.height(if (short) 9.dp else 18.dp))
                    ResumeControls()
                }
                // The carousel gets the same focus requester, focus-in rule and exit callback as
                // in the compact branch, so D-pad behaviour is the same in both layouts.
                RotatingHeroCards(
                    items = candidates, selected = selected, onSelect = onSelect,
                    modifier = Modifier.weight(0.6f),
                    focusRequester = carouselFocus,
                    onFocusIn = if (resume.isNotEmpty()) ({ cardFocus.requestFocus() }) else null,
                    onExitDown = carouselDown,
                )
            }
        }
        }
    }
}

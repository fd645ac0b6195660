/*
 * Works out which media-format badges an item shows, then draws them. The resolvers read the app
 * model from LocalAppModel. knownMediaFormats merges stored remote facts for one version with
 * badges derived from metadata. bannerMediaFormats picks a version and delegates to it, otherwise
 * falling back to remote or metadata badges. featuredMediaFormats maps series and seasons to an
 * episode and keeps its version with the most badges. MediaFormatStrip lays the result out in a
 * FlowRow, and each MediaFormatMark draws the artwork from badgeArtwork, or a text label when
 * there is none.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.R
import io.github.dalranor.sunnytv.core.model.MediaBadgeSizePolicy
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.MediaFormatBadge
import io.github.dalranor.sunnytv.core.model.MediaVersion
import io.github.dalranor.sunnytv.core.model.largestMediaVersion
import io.github.dalranor.sunnytv.core.model.mediaFormatBadges
import io.github.dalranor.sunnytv.core.model.mergeKnownMediaFormatBadges

/**
 * Merges the stored remote format facts for this version with the badges derived from the
 * item's own metadata via [mergeKnownMediaFormatBadges].
 */
@Composable
fun knownMediaFormats(item: MediaEntry, version: MediaVersion): List<MediaFormatBadge> {
    val model = LocalAppModel.current
    // Non-playable items and a disabled badge setting return before any source lookup or remote
    // read happens.
    if (!item.isPlayable || !model.settings.mediaBadgesEnabled) return emptyList()
    val source = model.sources.firstOrNull { it.id == item.sourceId && it.isMediaServer }
    val id = version.id.ifBlank { null }
    // A blank version id becomes null. With more than one version a null id cannot say which
    // version is meant, so the remote read is skipped. With zero or one version the read goes
    // ahead with a null id.
    val remoteFormats = if (source == null || (id == null && item.versions.size > 1)) {
        emptyList()
    } else {
        model.app.mediaFormats.read(source, item.id, id)
    }
    // The remote read itself runs on every recomposition; only the merge is cached, and it reruns
    // when the returned list changes.
    return remember(item, version, remoteFormats) {
        mergeKnownMediaFormatBadges(remoteFormats, mediaFormatBadges(item, version))
    }
}

/** Returns list/banner format badges, preferring the loaded detail and its largest version. */
@Composable
fun bannerMediaFormats(entry: MediaEntry?): List<MediaFormatBadge> {
    val model = LocalAppModel.current
    if (entry == null || !entry.isPlayable || !model.settings.mediaBadgesEnabled) return emptyList()
    val detail = model.details[entry.key]
    // The loaded detail replaces the entry only if it has versions, or if the entry has none
    // either. For example, an entry listing 2 versions keeps its own data when the detail lists 0.
    val richest = detail?.takeIf { it.versions.isNotEmpty() || entry.versions.isEmpty() } ?: entry
    val version = remember(richest.versions) {
        // When largestMediaVersion gives null, a lone version is still used. With several versions
        // and no result, version stays null and the fallbacks below apply.
        largestMediaVersion(richest.versions) ?: richest.versions.singleOrNull()
    }
    if (version != null) return knownMediaFormats(richest, version)
    val source = model.sources.firstOrNull { it.id == entry.sourceId && it.isMediaServer }
    // Empty when no media-server source matches the entry's sourceId.
    val remote = source?.let { model.app.mediaFormats.readLargest(it, entry.id) }.orEmpty()
    val summary = remember(richest) {
        // Metadata-only badges are used only for items without versions. An item whose versions
        // yielded no chosen version gets an empty summary.
        if (richest.versions.isEmpty()) mediaFormatBadges(richest, null) else emptyList()
    }
    // Non-empty remote facts win over the metadata summary.
    return remote.ifEmpty { summary }
}

/**
 * Series, seasons and episodes show the format of the (first) episode's version with the most
 * badges; other items fall back to their own banner formats.
 */
@Composable
fun featuredMediaFormats(entry: MediaEntry?): List<MediaFormatBadge> {
    val model = LocalAppModel.current
    if (entry == null || !model.settings.mediaBadgesEnabled) return emptyList()
    // Only these exact, case-sensitive type strings take the episode path; every other type is
    // handled as a banner.
    if (entry.type !in setOf("Series", "Season", "Episode")) return bannerMediaFormats(entry)
    val source = model.sources.firstOrNull { it.id == entry.sourceId && it.isMediaServer }
    // An episode describes itself; series and seasons need a first episode the model already
    // knows.
    val episode = if (entry.type == "Episode") entry else model.knownFirstEpisode(entry)
    if (episode == null) {
        val remote = source?.let { model.app.mediaFormats.readFirstEpisode(it, entry.id) }
        // With no known episode, the stored first-episode facts are used, or nothing when there is
        // no source or no record.
        return remote ?: emptyList()
    }

    val details = model.details[episode.key]
    val richest = details?.takeIf { it.versions.isNotEmpty() || episode.versions.isEmpty() } ?: episode
    if (richest.versions.isNotEmpty()) {
        val candidates = richest.versions.map { version -> version to knownMediaFormats(richest, version) }
        // maxOf cannot fail here, because the branch requires at least one version.
        val richestCount = candidates.maxOf { it.second.size }
        val richestCandidates = candidates.filter { it.second.size == richestCount }
        val selected = largestMediaVersion(richestCandidates.map { it.first })
        // Example: versions A, B and C with 3, 5 and 5 badges leave B and C. largestMediaVersion
        // chooses between them, and if its pick is null or not among them, B is used.
        return richestCandidates.firstOrNull { it.first == selected }?.second
            ?: richestCandidates.first().second
    }

    val remote = source?.let { model.app.mediaFormats.readRichest(it, episode.id) }
    val summary = remember(richest) { mediaFormatBadges(richest, null) }
    // Remote wins ties and any larger list. With 3 remote and 4 summary badges, the summary is
    // shown. A null remote always yields the summary.
    return if (remote == null || remote.size < summary.size) summary else remote
}

/** True in landscape on handsets or when the window is shorter than 420dp. */
val shortMediaBanner: Boolean
    @Composable get() {
        val dp = LocalDensity.current
        val windowInfo = LocalWindowInfo.current
        val containerHeight = with(dp) { windowInfo.containerSize.height.toDp() }
        val portrait = isPortrait(LocalConfiguration.current)
        // Portrait is never short. A height of 0 (not yet measured) does not count as short, but a
        // handset in landscape always does. A 400dp-tall tablet window in landscape is short.
        return !portrait && (LocalHandset.current || (containerHeight > 0.dp && containerHeight < 420.dp))
    }

/** Subtle codec/mode badges, omitted entirely when unknown rather than filled with placeholders. */
@Composable
fun MediaFormatStrip(
    badges: List<MediaFormatBadge>,
    id: String,
    modifier: Modifier = Modifier,
    wrap: Boolean = false,
    singleRow: Boolean = false,
    sizeLevel: Int = LocalAppModel.current.settings.mediaBadgeSizeLevel,
    badgesEnabled: Boolean = LocalAppModel.current.settings.mediaBadgesEnabled,
) {
    if (!badgesEnabled || badges.isEmpty()) return
    // The base height is 12dp when wrapping and 13dp otherwise, multiplied by the policy's scale
    // for sizeLevel.
    val height = (if (wrap) 12 else 13).dp * MediaBadgeSizePolicy.scale(sizeLevel)
    // Dark text (luminance under 0.4) means a light background, which turns on the text shadow and
    // the artwork outline below.
    val lightTheme = SunnyColors.text.luminance() < 0.4f
    FlowRow(
        modifier.testTag(id),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        maxLines = when {
            // wrap takes precedence over singleRow. The default caps the strip at two rows, and
            // FlowRow drops badges that do not fit.
            wrap -> Int.MAX_VALUE
            singleRow -> 1
            else -> 2
        },
    ) {
        badges.forEach { MediaFormatMark(it, height, lightTheme) }
    }
}

@Composable
private fun MediaFormatMark(badge: MediaFormatBadge, height: Dp, lightTheme: Boolean) {
    // clearAndSetSemantics replaces the child semantics, so accessibility services announce the
    // badge description rather than the label text or image.
    val base = Modifier.testTag("format:${badge.name}").clearAndSetSemantics { contentDescription = badge.description }
    val artwork = badgeArtwork(badge)

    // A badge without artwork is rendered as white text sized at 72% of the height; at 13dp that
    // is 9.36sp.
    if (artwork == null) {
        Box(base.heightIn(min = height), contentAlignment = Alignment.Center) {
            SunnyText(
                badge.label,
                color = Color.White,
                fontSize = (height.value * 0.72f).sp,
                fontWeight = FontWeight.SemiBold,
                softWrap = false,
                maxLines = 1,
                style = TextStyle(
                    shadow = if (lightTheme) {
                        // A shadow is added only on light themes, where white text would otherwise
                        // blend into the background.
                        Shadow(color = Color.Black, offset = Offset(0f, 1f), blurRadius = 2f)
                    } else {
                        null
                    },
                ),
            )
        }
        return
    }

    val painter = painterResource(artwork)
    val aspectRatio = painter.intrinsicSize.width / painter.intrinsicSize.height
    // The width keeps the drawable's intrinsic aspect ratio. A 48×16 drawable at 13dp height
    // becomes 39dp wide.
    val width = height * aspectRatio

    // drawWithCache computes the padding and the black tint once per size, not on every draw.
    Box(base.size(width, height).drawWithCache {
        val badgeSize = size
        val outlinePadding = 0.5.dp.toPx()
        val outlineFilter = ColorFilter.tint(Color.Black)

        onDrawBehind {
            // On light themes a dark, offset copy behind the artwork keeps the white badge readable.
            if (lightTheme) {
                // Three tinted copies are shifted left, right and down by half a dp, with none
                // shifted up. Together they form a partial outline at 65% alpha.
                translate(left = -outlinePadding) {
                    with(painter) {
                        draw(
                            size = badgeSize,
                            alpha = 0.65f,
                            colorFilter = outlineFilter,
                        )
                    }
                }

                translate(left = outlinePadding) {
                    with(painter) {
                        draw(
                            size = badgeSize,
                            alpha = 0.65f,
                            colorFilter = outlineFilter,
                        )
                    }
                }

                translate(top = outlinePadding) {
                    with(painter) {
                        draw(
                            size = badgeSize,
                            alpha = 0.65f,
                            colorFilter = outlineFilter,
                        )
                    }
                }
            }

            // The untinted artwork is drawn last, so it sits on top of any outline copies.
            with(painter) {
                draw(size = badgeSize)
            }
        }
    })
}

/**
 * Badges without bundled artwork map to null, which makes MediaFormatMark fall back to a text
 * label.
 */
fun badgeArtwork(badge: MediaFormatBadge): Int? = when (badge) {
    MediaFormatBadge.RES_8K -> R.drawable.media_badge_8k
    MediaFormatBadge.RES_4K -> R.drawable.media_badge_4k

    MediaFormatBadge.HDR10 -> R.drawable.media_badge_hdr10
    MediaFormatBadge.HDR10_PLUS -> R.drawable.media_badge_hdr10_plus
    MediaFormatBadge.HDR -> R.drawable.media_badge_hdr
    MediaFormatBadge.BIT_10 -> R.drawable.media_badge_10bit
    MediaFormatBadge.BIT_12 -> R.drawable.media_badge_12bit
    MediaFormatBadge.BLURAY -> R.drawable.media_badge_bluray
    MediaFormatBadge.REMUX -> R.drawable.media_badge_remux

    MediaFormatBadge.HEVC -> R.drawable.media_badge_hevc
    MediaFormatBadge.AVC -> R.drawable.media_badge_avc

    MediaFormatBadge.DTS -> R.drawable.media_badge_dts
    MediaFormatBadge.DTS_X -> R.drawable.media_badge_dts_x
    MediaFormatBadge.DTS_HD -> R.drawable.media_badge_dts_hd
    MediaFormatBadge.DTS_HD_MA -> R.drawable.media_badge_dts_hd_ma

    MediaFormatBadge.MKV -> R.drawable.media_badge_mkv
    MediaFormatBadge.MP4 -> R.drawable.media_badge_mp4

    else -> null
}

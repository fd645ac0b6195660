package io.github.dalranor.sunnytv.core.model

import org.junit.Assert.assertEquals
import org.junit.Test

class MediaFormatBadgesTest {

    private val tracks = listOf(
        MediaTrack(0, "Video", "", "", "hevc"),
        MediaTrack(1, "Audio", "eng", "", "DTS-HD MA", isDefault = true),
        MediaTrack(2, "Audio", "chi", "", "ac3"),
    )
    private val version = MediaVersion("v1", "UHD", 3840, 2160, "HDR10", 0L, 0L, "mkv", tracks)
    private val movie = MediaEntry("m1", "s1", "Movie", "Movie", versions = listOf(version))

    @Test
    fun versionGivesItsBadgesInCategoryOrder() {
        assertEquals(
            listOf(
                MediaFormatBadge.RES_4K,
                MediaFormatBadge.HDR10,
                MediaFormatBadge.HEVC,
                MediaFormatBadge.DTS_HD_MA,
                MediaFormatBadge.MKV,
            ),
            mediaFormatBadges(movie),
        )
    }

    @Test
    fun serverBadgesWinAndFoldersGetNone() {
        val withServerBadges = version.copy(formatBadges = listOf(MediaFormatBadge.HDR10_PLUS))
        assertEquals(
            listOf(MediaFormatBadge.RES_4K, MediaFormatBadge.HDR10_PLUS, MediaFormatBadge.HEVC, MediaFormatBadge.DTS_HD_MA, MediaFormatBadge.MKV),
            mediaFormatBadges(movie, withServerBadges),
        )
        assertEquals(emptyList<MediaFormatBadge>(), mediaFormatBadges(movie.copy(type = "Series", isFolder = true)))
    }
}

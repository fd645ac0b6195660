/*
 * Works out the format badges for a playable media entry and picks the largest of several
 * versions. mediaFormatBadges treats a version's stored badges as primary and supplements them
 * with badges recomputed from its tracks, dimensions, range and container through fromTracks and
 * detect, which run one private classifier per category. Every classifier first passes its input
 * through key, so matching ignores case, spaces and punctuation.
 */
package io.github.dalranor.sunnytv.core.model

/**
 * A non-playable entry gets no badges. With no version, entry-level tracks give only codec badges,
 * because width, height, range and container stay at their empty defaults.
 */
fun mediaFormatBadges(entry: MediaEntry, version: MediaVersion? = entry.versions.firstOrNull()): List<MediaFormatBadge> {
    if (!entry.isPlayable) return emptyList()
    if (version == null) return mergeKnownMediaFormatBadges(entry.formatBadges, MediaFormatBadges.fromTracks(entry.tracks))
    return mergeKnownMediaFormatBadges(
        version.formatBadges,
        MediaFormatBadges.fromTracks(
            tracks = version.tracks,
            width = version.width,
            height = version.height,
            range = version.range,
            container = version.container,
        ),
    )
}

/**
 * Skips versions with a blank id and returns null when none remain. Ranks by size, then pixel
 * area, then bitrate, negatives counted as 0; the area is multiplied as Long so it cannot overflow
 * Int. On a full tie the earliest version is kept.
 */
fun largestMediaVersion(versions: List<MediaVersion>): MediaVersion? =
    versions
        .asSequence()
        .filter { it.id.isNotBlank() }
        .maxWithOrNull(
            compareBy<MediaVersion> { it.size.coerceAtLeast(0L) }
                .thenBy { it.width.coerceAtLeast(0).toLong() * it.height.coerceAtLeast(0).toLong() }
                .thenBy { it.bitrate.coerceAtLeast(0L) },
        )

object MediaFormatBadges {
    // Zero, empty and false fields mean unknown, and the matching classifier then finds no badge.
    data class Video(
        val width: Int = 0,
        val height: Int = 0,
        val interlaced: Boolean = false,
        val codec: String = "",
        val ranges: List<String> = emptyList(),
        val transfer: String = "",
        val bitDepth: Int = 0,
        val pixelFormat: String = "",
        val dolbyVision: Boolean = false,
        val hdr10Plus: Boolean = false,
    )

    // profile and spatial matter only for Atmos and DTS variants; fromTracks fills in the codec
    // alone.
    data class Audio(
        val codec: String,
        val profile: String = "",
        val spatial: String = "",
    )

    // Output order is resolution, range and bit depth (only with a video), then release, video
    // codec, audio and container.
    fun detect(
        video: Video? = null,
        audio: Audio? = null,
        container: String = "",
        fileName: String = "",
        videoType: String = "",
    ): List<MediaFormatBadge> = buildList {
        video?.let { source ->
            resolution(source)?.let(::add)
            range(source)?.let(::add)
            bitDepth(source)?.let(::add)
        }
        addAll(release(fileName, videoType))
        videoCodec(video?.codec.orEmpty())?.let(::add)
        audio?.let { audioCodec(it)?.let(::add) }
        container(container, fileName)?.let(::add)
    }

    // Uses the first non-external video track and the default non-external audio track, else the
    // first one. No bit depth, interlacing or file name is passed, so bit-depth and release badges
    // never arise here.
    fun fromTracks(
        tracks: List<MediaTrack>,
        width: Int = 0,
        height: Int = 0,
        range: String = "",
        container: String = "",
    ): List<MediaFormatBadge> {
        val video = tracks.firstOrNull { it.type.equals("Video", true) && !it.external }
        val audio = tracks.filter { it.type.equals("Audio", true) && !it.external }
        return detect(
            video = Video(
                width = width,
                height = height,
                codec = video?.codec.orEmpty(),
                ranges = listOf(range),
            ),
            audio = (audio.firstOrNull { it.isDefault } ?: audio.firstOrNull())?.let { Audio(it.codec) },
            container = container,
        )
    }

    // Comparing shorter and longer sides ranks portrait like landscape. Example 1920x800: 800
    // fails every short-edge test, but 1920 ≥ 1920 with 800 ≥ 720 gives RES_1080P.
    private fun resolution(video: Video): MediaFormatBadge? {
        val width = video.width
        val height = video.height
        val minSide = minOf(width, height)
        val maxSide = maxOf(width, height)
        // Interlaced video is only 1080i or SD; a short side from 720 up to below 1080, or frames
        // at 1440 and above, get no badge.
        if (video.interlaced) {
            return when {
                resolutionAtLeast(minSide, height, maxSide, 1080, 1920, 720) &&
                    !resolutionAtLeast(minSide, height, maxSide, 1440, 2560, 960) -> MediaFormatBadge.RES_1080I
                resolutionAtLeast(minSide, height, maxSide, 480, 640, 400) &&
                    !resolutionAtLeast(minSide, height, maxSide, 720, 1280, 500) -> MediaFormatBadge.RES_SD
                else -> null
            }
        }
        return when {
            resolutionAtLeast(minSide, height, maxSide, 4320, 7680, 2880) -> MediaFormatBadge.RES_8K
            // Width alone can give 4K: 3840x1400 fails the 1440 short-side minimum but still
            // counts.
            width >= 3840 || resolutionAtLeast(minSide, height, maxSide, 2160, 3840, 1440) -> MediaFormatBadge.RES_4K
            resolutionAtLeast(minSide, height, maxSide, 1440, 2560, 960) -> MediaFormatBadge.RES_1440P
            resolutionAtLeast(minSide, height, maxSide, 1080, 1920, 720) -> MediaFormatBadge.RES_1080P
            resolutionAtLeast(minSide, height, maxSide, 720, 1280, 500) -> MediaFormatBadge.RES_720P
            resolutionAtLeast(minSide, height, maxSide, 480, 640, 400) -> MediaFormatBadge.RES_SD
            else -> null
        }
    }

    // Only the most specific range wins, and Dolby Vision is also inferred from its codec fourccs.
    // Example: range "HDR10+" keys to "hdr10plus" and yields HDR10_PLUS.
    private fun range(video: Video): MediaFormatBadge? {
        val ranges = video.ranges.map(::key)
        val transfer = key(video.transfer)
        return when {
            video.dolbyVision || ranges.any { it in dolbyVisionRanges } || key(video.codec) in setOf("dvh1", "dvhe", "dvav", "dva1") -> {
                MediaFormatBadge.DOLBY_VISION
            }
            video.hdr10Plus || ranges.any { it in setOf("hdr10plus", "hdr10plus0", "hdr10plusdynamic") } -> MediaFormatBadge.HDR10_PLUS
            "hdr10" in ranges -> MediaFormatBadge.HDR10
            ranges.any { it in setOf("hlg", "hyperloggamma", "hybridloggamma") } || transfer in setOf(
                "aribstdb67",
                "hlg",
            ) -> MediaFormatBadge.HLG
            "hdr" in ranges || transfer in setOf("smpte2084", "pq") -> MediaFormatBadge.HDR
            else -> null
        }
    }

    // An explicit bitDepth in 1..32 wins over the pixel format, so 8 with a p010 format gives no
    // badge. Otherwise "yuv420p10le" matches highBitDepth and its captured "10" gives BIT_10.
    private fun bitDepth(video: Video): MediaFormatBadge? {
        val pixelFormat = video.pixelFormat.lowercase().trim()
        val bits = video.bitDepth.takeIf { it in 1..32 } ?: when (pixelFormat) {
            "p010", "p010le", "p010be", "p210le", "p210be", "p410le", "p410be" -> 10
            "p012", "p012le", "p012be", "p212le", "p212be", "p412le", "p412be" -> 12
            else -> highBitDepth.matchEntire(pixelFormat)?.groupValues?.get(1)?.toInt()
        }
        return when (bits) {
            10 -> MediaFormatBadge.BIT_10
            12 -> MediaFormatBadge.BIT_12
            else -> null
        }
    }

    // Dolby Vision fourccs also map to their base codec: dvav/dva1 to AVC, dvh1/dvhe to HEVC.
    private fun videoCodec(codec: String): MediaFormatBadge? = when (key(codec)) {
        "av1", "av01", "dav1" -> MediaFormatBadge.AV1
        "avc", "avc1", "avc3", "dva1", "dvav", "h264", "x264" -> MediaFormatBadge.AVC
        "vc1", "wvc1" -> MediaFormatBadge.VC1
        "vp8", "vp08" -> MediaFormatBadge.VP8
        "vp9", "vp09" -> MediaFormatBadge.VP9
        "divx", "mp4v", "mpeg4", "xvid" -> MediaFormatBadge.MPEG4
        "dvh1", "dvhe", "h265", "hev1", "hevc", "hvc1", "x265" -> MediaFormatBadge.HEVC
        "h262", "mpeg2", "mpeg2video" -> MediaFormatBadge.MPEG2
        else -> null
    }

    // Branches run most specific first. Example: codec "E-AC-3" with profile "Dolby Digital Plus +
    // Dolby Atmos" keys to "eac3" with "atmos" in the profile, so DOLBY_ATMOS wins over
    // DOLBY_DIGITAL_PLUS.
    private fun audioCodec(audio: Audio): MediaFormatBadge? {
        val codec = key(audio.codec)
        val profile = key(audio.profile)
        val spatial = key(audio.spatial)
        return when {
            spatial.contains("atmos") || codec.contains("atmos") -> MediaFormatBadge.DOLBY_ATMOS
            codec in setOf("truehd", "eac3", "ec3", "ddplus") && (profile.contains("atmos") || profile.contains("joc")) -> {
                MediaFormatBadge.DOLBY_ATMOS
            }
            spatial == "dtsx" || codec == "dtsx" || codec.startsWith("dts") && profile.contains("dtsx") -> MediaFormatBadge.DTS_X
            codec in setOf("dtshdma", "dtsma") -> MediaFormatBadge.DTS_HD_MA
            // Example: codec "DTS" with profile "DTS-HD MA" keys to "dtshdma" and lands here
            // rather than on DTS.
            codec.startsWith("dts") && (profile.contains("dtshdma") || profile.contains("masteraudio")) -> MediaFormatBadge.DTS_HD_MA
            codec == "dtshd" || codec.startsWith("dts") && profile.startsWith("dtshd") -> MediaFormatBadge.DTS_HD
            codec in setOf("dts", "dca") -> MediaFormatBadge.DTS
            codec in setOf("truehd", "dolbytruehd", "mlp") -> MediaFormatBadge.DOLBY_TRUEHD
            codec in setOf("eac3", "ec3", "ddplus", "dolbydigitalplus") -> MediaFormatBadge.DOLBY_DIGITAL_PLUS
            codec in setOf("ac3", "dd", "dolbydigital") -> MediaFormatBadge.DOLBY_DIGITAL
            codec in setOf("aac", "heaac", "mp4a") -> MediaFormatBadge.AAC
            codec == "flac" -> MediaFormatBadge.FLAC
            codec == "opus" -> MediaFormatBadge.OPUS
            codec.startsWith("pcm") || codec == "lpcm" -> MediaFormatBadge.PCM
            codec == "mp3" -> MediaFormatBadge.MP3
            codec == "vorbis" -> MediaFormatBadge.VORBIS
            else -> null
        }
    }

    // .strm file names are ignored. A Blu-ray video type fills the source slot first, otherwise
    // the first matching pattern wins; REMUX is tested separately, so "Film.BDRemux.mkv" gives
    // [BLURAY, REMUX].
    private fun release(fileName: String, videoType: String): List<MediaFormatBadge> {
        val badges = mutableListOf<MediaFormatBadge>()
        val releaseName = basename(fileName).takeUnless { it.endsWith(".strm", true) }.orEmpty()
        when {
            key(videoType) in setOf("bluray", "bd") -> badges += MediaFormatBadge.BLURAY
            bluray.containsMatchIn(releaseName) -> badges += MediaFormatBadge.BLURAY
            webDl.containsMatchIn(releaseName) -> badges += MediaFormatBadge.WEB_DL
            webRip.containsMatchIn(releaseName) -> badges += MediaFormatBadge.WEB_RIP
        }
        if (remux.containsMatchIn(releaseName)) badges += MediaFormatBadge.REMUX
        return badges
    }

    private fun container(container: String, fileName: String): MediaFormatBadge? {
        val container = container.split(',').mapNotNull(::containerBadge).distinct()
        val filenameBadge = containerBadge(basename(fileName).substringAfterLast('.', ""))
        // The comma-separated names are mapped and deduplicated, and the file extension breaks
        // ties: "mov,mp4,m4a" with "a.mp4" gives MP4, while without a matching extension two
        // candidates give null.
        return when {
            container.isEmpty() -> filenameBadge
            filenameBadge in container -> filenameBadge
            filenameBadge == MediaFormatBadge.M2TS && container == listOf(MediaFormatBadge.MPEG_TS) -> {
                MediaFormatBadge.M2TS
            }
            else -> container.singleOrNull()
        }
    }

    private fun containerBadge(value: String): MediaFormatBadge? = when (key(value)) {
        "mp4", "m4v", "isom", "mpeg4" -> MediaFormatBadge.MP4
        "mkv", "matroska" -> MediaFormatBadge.MKV
        "webm" -> MediaFormatBadge.WEBM
        "ts", "mpegts", "mpeg2ts" -> MediaFormatBadge.MPEG_TS
        "mts", "m2ts" -> MediaFormatBadge.M2TS
        "avi" -> MediaFormatBadge.AVI
        "mpeg", "mpegps", "mpg", "vob" -> MediaFormatBadge.MPEG_PS
        "mov", "quicktime" -> MediaFormatBadge.MOV
        "wmv", "asf" -> MediaFormatBadge.WMV
        else -> null
    }

    // Drops any query or fragment, accepts either slash style and keeps the last path segment,
    // capped at its final 512 characters.
    private fun basename(value: String): String = value
        .substringBefore('?')
        .substringBefore('#')
        .replace('\\', '/')
        .substringAfterLast('/')
        .takeLast(512)

    // "+" becomes "plus" before punctuation and spaces are stripped, so "HDR10+" gives "hdr10plus"
    // and "DTS-HD MA" gives "dtshdma".
    private fun key(value: String): String = value
        .trim()
        .lowercase()
        .replace("+", "plus")
        .filter(Char::isLetterOrDigit)

    // Without a usable short side, only the height is compared.
    private fun resolutionAtLeast(
        minSide: Int,
        height: Int,
        maxSide: Int,
        shortEdge: Int,
        longEdge: Int,
        minShortEdge: Int,
    ): Boolean = if (minSide > 0) {
        // Reaching the short edge is enough; reaching the long edge also counts when the short
        // side meets minShortEdge, which covers cropped widescreen frames.
        minSide >= shortEdge || maxSide >= longEdge && minSide >= minShortEdge
    } else {
        height >= shortEdge
    }

    private val dolbyVisionRanges = setOf(
        "dovi",
        "dv",
        "dolbyvision",
        "dolbyvisionhdr",
        "doviwithhdr10",
        "doviwithhdr10plus",
        "doviwithhlg",
        "doviwithsdr",
        "dovielwithhdr10",
        "dovielwithsdr",
    )
    // Group 1 captures the 10 or 12 bits of planar YUV, YUVA, GBR(A) or gray formats, with
    // optional le/be endianness.
    private val highBitDepth = Regex("(?:yuvj?(?:420|422|444)p|yuva(?:420|422|444)p|gbra?p|gray)(10|12)(?:le|be)?")
    private val bluray = releaseToken("blu[._ -]?ray|bd[._ -]?remux")
    private val remux = releaseToken("(?:bd[._ -]?)?remux")
    private val webDl = releaseToken("web[._ -]?dl")
    private val webRip = releaseToken("web[._ -]?rip")
    // The lookarounds stop a token matching inside a longer run of letters and digits; dots,
    // underscores, spaces and hyphens count as separators.
    private fun releaseToken(body: String) = Regex(
        "(?<![a-z0-9])(?:$body)(?![a-z0-9])",
        RegexOption.IGNORE_CASE,
    )
}

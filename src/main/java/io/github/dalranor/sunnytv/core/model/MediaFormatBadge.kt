/*
 * Lists every format badge the app can show, each with a short label, a longer description and the
 * category it belongs to. The detectors in MediaFormatBadges return these constants, and
 * mergeKnownMediaFormatBadges groups and compares them by category, so a badge's category decides
 * which other badges it can replace or be combined with.
 */
package io.github.dalranor.sunnytv.core.model

/**
 * Detection matches normalized input strings, never label or description, so either can be
 * reworded without changing which badge is found.
 */
enum class MediaFormatBadge(
    val label: String,
    val description: String,
    val category: MediaFormatCategory,
) {
    /**
     * Resolution detection yields one of these; RES_1080I and RES_SD are the only results possible
     * for interlaced video.
     */
    RES_8K("8K", "8K Ultra HD", MediaFormatCategory.RESOLUTION),
    RES_4K("4K", "4K Ultra HD", MediaFormatCategory.RESOLUTION),
    RES_1440P("1440p", "1440p Quad HD", MediaFormatCategory.RESOLUTION),
    RES_1080P("1080p", "1080p Full HD", MediaFormatCategory.RESOLUTION),
    RES_1080I("1080i", "1080i Full HD", MediaFormatCategory.RESOLUTION),
    RES_720P("720p", "720p HD", MediaFormatCategory.RESOLUTION),
    RES_SD("SD", "Standard definition", MediaFormatCategory.RESOLUTION),

    /**
     * Range detection takes the first match in this priority order, with HDR as the generic result
     * for a PQ transfer or a plain "hdr" range; merging lets a lone HDR be replaced by any of the
     * four more specific values.
     */
    DOLBY_VISION("Dolby Vision", "Dolby Vision", MediaFormatCategory.RANGE),
    HDR10_PLUS("HDR10+", "HDR10 Plus", MediaFormatCategory.RANGE),
    HDR10("HDR10", "HDR10", MediaFormatCategory.RANGE),
    HLG("HLG", "Hybrid Log Gamma", MediaFormatCategory.RANGE),
    HDR("HDR", "High dynamic range", MediaFormatCategory.RANGE),

    /**
     * Only 10 and 12 bits produce a badge; 8-bit and other depths yield none.
     */
    BIT_10("10 BIT", "10-bit color", MediaFormatCategory.BIT_DEPTH),
    BIT_12("12 BIT", "12-bit color", MediaFormatCategory.BIT_DEPTH),

    /**
     * Release is the one category where detection can return two badges at once: one of BLURAY,
     * WEB_DL or WEB_RIP, plus REMUX.
     */
    BLURAY("Blu-ray", "Blu-ray source", MediaFormatCategory.RELEASE),
    REMUX("REMUX", "Remux", MediaFormatCategory.RELEASE),
    WEB_DL("WEB-DL", "Web download", MediaFormatCategory.RELEASE),
    WEB_RIP("WEBRip", "Web rip", MediaFormatCategory.RELEASE),

    HEVC("H.265", "H.265 HEVC", MediaFormatCategory.VIDEO),
    AVC("H.264", "H.264 AVC", MediaFormatCategory.VIDEO),
    AV1("AV1", "AV1 video", MediaFormatCategory.VIDEO),
    VP9("VP9", "VP9 video", MediaFormatCategory.VIDEO),
    VP8("VP8", "VP8 video", MediaFormatCategory.VIDEO),
    MPEG2("MPEG-2", "MPEG-2 video", MediaFormatCategory.VIDEO),
    MPEG4("MPEG-4", "MPEG-4 Part 2 video", MediaFormatCategory.VIDEO),
    VC1("VC-1", "VC-1 video", MediaFormatCategory.VIDEO),

    /**
     * DOLBY_ATMOS is chosen over TrueHD or DD+ when the codec or spatial field mentions Atmos, or
     * the profile mentions Atmos or JOC.
     */
    DOLBY_ATMOS("Dolby Atmos", "Dolby Atmos audio", MediaFormatCategory.AUDIO),
    DOLBY_TRUEHD("TrueHD", "Dolby TrueHD audio", MediaFormatCategory.AUDIO),
    DOLBY_DIGITAL_PLUS("DD+", "Dolby Digital Plus audio", MediaFormatCategory.AUDIO),
    DOLBY_DIGITAL("DD", "Dolby Digital audio", MediaFormatCategory.AUDIO),
    /**
     * DTS_X, DTS_HD_MA, DTS_HD and DTS are tested in that order, most specific first.
     */
    DTS_X("DTS:X", "DTS:X audio", MediaFormatCategory.AUDIO),
    DTS_HD_MA("DTS-HD MA", "DTS-HD Master Audio", MediaFormatCategory.AUDIO),
    DTS_HD("DTS-HD", "DTS-HD audio", MediaFormatCategory.AUDIO),
    DTS("DTS", "DTS audio", MediaFormatCategory.AUDIO),
    AAC("AAC", "AAC audio", MediaFormatCategory.AUDIO),
    FLAC("FLAC", "FLAC audio", MediaFormatCategory.AUDIO),
    OPUS("Opus", "Opus audio", MediaFormatCategory.AUDIO),
    PCM("PCM", "PCM audio", MediaFormatCategory.AUDIO),
    MP3("MP3", "MP3 audio", MediaFormatCategory.AUDIO),
    VORBIS("Vorbis", "Vorbis audio", MediaFormatCategory.AUDIO),

    MKV("MKV", "Matroska container", MediaFormatCategory.CONTAINER),
    MP4("MP4", "MPEG-4 container", MediaFormatCategory.CONTAINER),
    MOV("MOV", "QuickTime container", MediaFormatCategory.CONTAINER),
    /**
     * TS and M2TS stay distinct: a .m2ts or .mts file name upgrades a probed plain transport
     * stream to M2TS.
     */
    MPEG_TS("TS", "MPEG transport stream", MediaFormatCategory.CONTAINER),
    M2TS("M2TS", "MPEG-2 transport stream", MediaFormatCategory.CONTAINER),
    WEBM("WebM", "WebM container", MediaFormatCategory.CONTAINER),
    AVI("AVI", "AVI container", MediaFormatCategory.CONTAINER),
    MPEG_PS("MPEG", "MPEG program stream", MediaFormatCategory.CONTAINER),
    WMV("WMV", "Windows Media container", MediaFormatCategory.CONTAINER),
}

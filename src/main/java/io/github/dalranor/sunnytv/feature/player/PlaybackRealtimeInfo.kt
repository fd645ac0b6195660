/*
 * Formats a snapshot of playback metrics into newline-joined display lines, where a missing, zero
 * or non-finite value shows as a dash or drops its optional segment.
 */
package io.github.dalranor.sunnytv.feature.player

import java.util.Locale

/** 播放实时参数快照，由 text() 生成多行展示文本。 */
data class PlaybackRealtimeInfo(
    val width: Int = 0,
    val height: Int = 0,
    val frameRate: Float = 0f,
    val videoMime: String? = null,
    val videoBitrate: Long = 0,
    val streamBitrate: Long = 0,
    val audioMime: String? = null,
    val sampleRate: Int = 0,
    val channels: Int = 0,
    val audioBitrate: Long = 0,
    val bytesPerSecond: Double = 0.0,
    val bufferedMs: Long = 0,
    val videoDecoder: String = "",
    val audioDecoder: String = "",
    val bufferBytes: Long = 0,
    val bufferBudgetBytes: Long = 0,
) {
    /**
     * Locale.ROOT keeps a dot as the decimal separator on any device locale, so 1.5 prints as
     * "1.50".
     */
    private fun Double.toTwoDecimals(): String =
        String.format(Locale.ROOT, "%.2f", this)

    /**
     * Takes bits per second, so 2_500_000 becomes "2.50 Mbps", while zero or negative input shows
     * "—".
     */
    private fun Long.bitsToMbps(): String =
        if (this > 0) "${(this / 1_000_000.0).toTwoDecimals()} Mbps" else "—"

    /**
     * An unlisted MIME type falls back to its upper-cased subtype, so "audio/opus" becomes "OPUS",
     * and null gives "—".
     */
    private fun String?.toSimpleCodec(): String = when (this) {
        "video/av01" -> "AV1"
        "video/hevc" -> "HEVC"
        "video/avc" -> "H.264"
        "audio/mp4a-latm" -> "AAC"
        "audio/ac3" -> "AC3"
        "audio/eac3" -> "E-AC3"
        else -> this?.substringAfter('/')?.uppercase(Locale.ROOT) ?: "—"
    }

    fun text(): String = buildList {
        val resolution = if (width > 0 && height > 0) "${width}×${height}" else "—"
        val fps = if (frameRate > 0f && frameRate.isFinite()) " · ${frameRate.toDouble().toTwoDecimals()} fps" else ""
        add("视频 $resolution · ${videoMime.toSimpleCodec()}$fps")
        // The stream's nominal bitrate is shown only when no positive video bitrate is set.
        if (videoBitrate > 0) add("视频码率 ${videoBitrate.bitsToMbps()}") else add("流标称码率 ${streamBitrate.bitsToMbps()}")
        val sample = if (sampleRate > 0) "${(sampleRate / 1000.0).toTwoDecimals()} kHz" else "—"
        val channelText = if (channels > 0) "$channels 声道" else "—"
        // Integer division truncates, so 128_999 prints as "128 kbps".
        val kbps = if (audioBitrate > 0) " · ${audioBitrate / 1000} kbps" else ""
        add("音频 ${audioMime.toSimpleCodec()} · $sample · $channelText$kbps")
        // A NaN, infinite or negative rate is treated as 0.0.
        val bytesPerSec = bytesPerSecond.takeIf { it.isFinite() && it >= 0 } ?: 0.0
        // One byte rate is shown twice, so 1_500_000 bytes per second gives "1.50 MB/s · 12.00
        // Mbps".
        add("下载 ${(bytesPerSec / 1_000_000).toTwoDecimals()} MB/s · ${(bytesPerSec * 8 / 1_000_000).toTwoDecimals()} Mbps")
        add("缓冲 ${(bufferedMs.coerceAtLeast(0) / 1000.0).toTwoDecimals()} s")
        // This line appears only with a positive budget, with both sizes in MiB (1_048_576 bytes).
        if (bufferBudgetBytes > 0) add("缓冲内存 ${(bufferBytes.coerceAtLeast(0) / 1_048_576.0).toTwoDecimals()} / ${(bufferBudgetBytes / 1_048_576.0).toTwoDecimals()} MiB")
        if (videoDecoder.isNotBlank()) add("视频解码 $videoDecoder")
        if (audioDecoder.isNotBlank()) add("音频解码 $audioDecoder")
    }.joinToString("\n")
}

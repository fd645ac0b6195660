package io.github.dalranor.sunnytv.feature.player

import android.os.Build
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes

/**
 * Decides whether a video [format] should be routed to direct output so the TV handles HDR.
 *
 * Only Dolby Vision, HLG and HDR10 qualify; everything else returns false.
 */
object TvHdrRouting {

    /**
     * For example, HLG at sdk 33 routes directly, but at sdk 34 with glSupportsTransfer it does
     * not.
     */
    fun needsDirectOutput(format: Format, sdk: Int, glSupportsTransfer: Boolean): Boolean {
        // Dolby Vision is always routed directly.
        if (format.sampleMimeType == MimeTypes.VIDEO_DOLBY_VISION) return true
        // Without color info there is no known HDR transfer, so no direct output is requested.
        val transfer = format.colorInfo?.colorTransfer ?: return false
        return when (transfer) {
            // HLG: direct below API 34 or when GL cannot handle the transfer.
            C.COLOR_TRANSFER_HLG -> sdk < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || !glSupportsTransfer
            // HDR10 (ST2084): direct below API 33 or when GL cannot handle the transfer.
            C.COLOR_TRANSFER_ST2084 -> sdk < Build.VERSION_CODES.TIRAMISU || !glSupportsTransfer
            else -> false
        }
    }
}

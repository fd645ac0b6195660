/*
 * Decides which decoders get timestamp repair: only non-secure H.264 in an MP4 container, on
 * specific named decoders.
 */
package io.github.dalranor.sunnytv.feature.player

import androidx.media3.common.MimeTypes

object AvcTimestampCompatibility {
    /**
     * && binds tighter than ||, so each flag guards only its own codec names; software-only checks
     * apply to the Google/Android decoders.
     */
    fun shouldRepair(
        codecName: String,
        secure: Boolean,
        hardwareAccelerated: Boolean,
        sampleMime: String?,
        containerMime: String?,
        allowQti: Boolean,
        allowCanonicalAvcRepair: Boolean,
    ): Boolean = !secure && sampleMime == MimeTypes.VIDEO_H264 && containerMime == MimeTypes.VIDEO_MP4 && (
        allowQti && codecName == "c2.qti.avc.decoder" ||
            allowCanonicalAvcRepair && !hardwareAccelerated && codecName in setOf("OMX.google.h264.decoder", "c2.android.avc.decoder")
    )
}

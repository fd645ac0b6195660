/*
 * Creates codec adapters through the wrapped factory and wraps one in AvcTimestampAdapter only
 * when AvcTimestampCompatibility approves its codec and format under the two flags.
 */
package io.github.dalranor.sunnytv.feature.player

import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter

class AvcTimestampAdapterFactory(
    private val delegate: MediaCodecAdapter.Factory,
    private val allowQti: Boolean,
    private val allowCanonicalAvcRepair: Boolean,
) : MediaCodecAdapter.Factory {
    /**
     * The delegate's adapter is always built first; the check only chooses whether to wrap it.
     */
    override fun createAdapter(configuration: MediaCodecAdapter.Configuration): MediaCodecAdapter = delegate.createAdapter(configuration).let { adapter ->
        val format = configuration.format
        if (
            AvcTimestampCompatibility.shouldRepair(
                configuration.codecInfo.name,
                configuration.codecInfo.secure,
                configuration.codecInfo.hardwareAccelerated,
                format.sampleMimeType,
                format.containerMimeType,
                allowQti,
                allowCanonicalAvcRepair,
            )
        ) {
            // Each wrapped codec gets its own order seeded with the format's frame rate, so no
            // state is shared between codecs.
            AvcTimestampAdapter(adapter, AvcPresentationOrder(format.frameRate))
        } else {
            adapter
        }
    }
}

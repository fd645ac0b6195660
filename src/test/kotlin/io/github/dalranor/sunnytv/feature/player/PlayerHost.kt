package io.github.dalranor.sunnytv.feature.player

import android.app.ActivityManager
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import io.github.dalranor.sunnytv.SunnyApp
import io.github.dalranor.sunnytv.core.model.PlaybackRequest
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * The host side of the player tests: Robolectric has no media codecs, so an H.264 decoder that
 * hands its input on is registered (audio stays without a decoder, so the picture's clock, which
 * the test moves, paces playback). The player opens as MainActivity opens it.
 */
object PlayerHost {
    val app: SunnyApp get() = ApplicationProvider.getApplicationContext()

    /** Robolectric reports no memory at all; the player sizes its buffer from these figures. */
    fun registerDevice() {
        val memory = ActivityManager.MemoryInfo().apply { totalMem = 2L shl 30; availMem = 1L shl 30 }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
        registerDecoders()
    }

    private fun registerDecoders() {
        ShadowMediaCodec.addDecoder("test.avc.decoder", ShadowMediaCodec.CodecConfig(256 * 1024, 256 * 1024) { input, output -> output.put(input) })
        val level = CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel51 }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder").setIsHardwareAccelerated(true).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                    .setProfileLevels(arrayOf(level))
                    .setColorFormats(intArrayOf(0x7F420888))
                    .build(),
            ).build(),
        )
    }

    fun open(request: PlaybackRequest): ActivityController<PlayerActivity> =
        Robolectric.buildActivity(PlayerActivity::class.java, PlayerActivity.intent(app, request)).setup()

    /** Moves the clock in 20 ms steps (the player's thread and the network run meanwhile) until [done]. */
    fun until(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(2)
        }
    }
}

package io.github.dalranor.sunnytv.feature.player

import android.app.ActivityManager
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.test.core.app.ApplicationProvider
import io.github.dalranor.sunnytv.SunnyApp
import io.github.dalranor.sunnytv.core.model.PlaybackRequest
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.util.ReflectionHelpers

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

    /** Moves the clock in [stepMs] steps (the player's thread and the network run meanwhile) until [done]. */
    fun until(timeoutMs: Long = 20_000, stepMs: Long = 20, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            Thread.sleep(2)
        }
    }
}

/**
 * Robolectric's SurfaceView holder has no Surface at all (getSurface() is null), so nothing can
 * read the video layer. This one hands out its window's own surface, which Robolectric's
 * PixelCopy copies by drawing the window: the light strip's sampler then reads what it shows.
 */
@Implements(SurfaceView::class)
class WindowSurfaceView : ShadowSurfaceView() {
    @RealObject private lateinit var view: SurfaceView
    private val holder = object : FakeSurfaceHolder() {
        override fun getSurface(): Surface? = view.rootView.viewRootImpl?.let { ReflectionHelpers.getField<Surface>(it, "mSurface") }
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = holder
}

package io.github.dalranor.sunnytv.start

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.Rect
import android.hardware.input.InputManager
import android.media.ImageReader
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCrypto
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import io.github.dalranor.sunnytv.MainActivity
import io.github.dalranor.sunnytv.feature.player.PlayerHost
import io.github.dalranor.sunnytv.testing.DavServer
import io.github.dalranor.sunnytv.testing.Sp658eStandIn
import io.github.dalranor.sunnytv.testing.StandInServer
import io.github.dalranor.sunnytv.testing.screenTexts
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.ShadowChoreographer

/**
 * The program's start in its host: MainActivity under Robolectric, which here plays Android (window
 * focus, no touch mode, the remote, the clock, the activities' lifecycle, granted permissions and
 * installs, the document picker, the installer and other outside intents, the video and AAC
 * decoders, a created SurfaceView's surface), with every stand-in
 * running. Not a test of any job (surefire leaves it
 * out); run it with the README's command. Steps come from -Dsunnytv.keys (or a file named by
 * -Dsunnytv.keysFile), comma-separated: UP, DOWN, LEFT, RIGHT, ENTER, BACK, MENU, DEL, WAIT (one second),
 * WAIT:<seconds>, or text:<characters>, where {emby}, {fnos}, {iptv} and {dav} stand for the
 * stand-ins' addresses. Keys go to the top-most window (a dialog's, or the started activity's).
 * Each step lets a second pass on the app's clock. After the start and after each step it writes
 * target/start/NN.png (every window) and NN.txt (the texts of every window).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = [SunnyStart.VideoSurfaceView::class])
class SunnyStart {
    private val out = File("target/start").apply { deleteRecursively(); mkdirs() }
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val servers = mutableListOf<AutoCloseable>()
    private val activities = ArrayDeque<ActivityController<out Activity>>()

    private fun <T : AutoCloseable> serve(server: T) = server.also { servers += it }

    @After
    fun stop() = servers.reversed().forEach { it.close() }

    @Test
    fun run() {
        val emby = serve(StandInServer("python3", "stubs/emby/server.py", "--port", "0", "--log", File(out, "emby-requests.txt").path))
        val fnos = serve(StandInServer("python3", "stubs/fnos/server.py", "--port", "0"))
        val iptv = serve(StandInServer("python3", "stubs/iptv/server.py", "--port", "0"))
        val update = serve(StandInServer("python3", "stubs/update/server.py", "--port", "0"))
        val dav = serve(DavServer { folder ->
            File("stubs/emby/media/movies/quiet-river.mp4").copyTo(File(folder, "电影/quiet-river.mp4"))
            File("stubs/emby/media/movies/harbor-lights.mp4").copyTo(File(folder, "harbor-lights.mp4"))
            File(folder, "news.strm").writeText(iptv.baseUrl + "streams/news.m3u8\n")
        })
        System.setProperty("sunnytv.update.root", update.baseUrl + "updates/")
        System.setProperty("sunnytv.update.github", update.baseUrl + "repos/dalranor/SunnyTV/releases/latest")
        val addresses = mapOf(
            "{emby}" to emby.baseUrl,
            "{fnos}" to fnos.baseUrl + "v/",
            "{iptv}" to iptv.baseUrl + "channels.m3u",
            "{dav}" to dav.baseUrl,
        )
        File(out, "servers.txt").writeText(
            addresses.entries.joinToString("\n") { "${it.key} ${it.value}" } +
                "\ndav user ${DavServer.USER}\ndav password ${DavServer.PASSWORD}\nupdate ${update.baseUrl}\n",
        )
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
            ?.let { shadowOf(app).grantPermissions(*it) }
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(app.getSystemService(InputManager::class.java)).addInputDevice(REMOTE)
        Sp658eStandIn(app).advertise()
        PlayerHost.registerDevice()
        registerAacDecoder()
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        activities += paced { Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true) }
        pass(1_000)
        host()
        record(0)
        steps().forEachIndexed { index, step ->
            val window = windows().last()
            when {
                step.startsWith("text:") -> addresses.entries
                    .fold(step.removePrefix("text:")) { text, (key, value) -> text.replace(key, value) }
                    .let { KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(it.toCharArray()) }
                    .orEmpty().forEach { window.dispatchKeyEvent(it) }
                step.startsWith("WAIT") -> pass(1_000L * (step.substringAfter(':', "1").toLong() - 1))
                else -> press(window, KEYS.getValue(step))
            }
            pass(1_000)
            host()
            record(index + 1)
        }
    }

    /**
     * Android's part after a step: an activity the app started runs over the current one (paused and
     * stopped); an intent for outside the app is noted in intents.txt, and a document pick is answered
     * with the file -Dsunnytv.pick names, if any; when the top activity finishes, the one below is
     * restarted and resumed.
     */
    private fun host() {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            val component = intent.component
            if (component == null) {
                File(out, "intents.txt").appendText("${intent.action} ${intent.data} ${intent.type}\n")
                val pick = System.getProperty("sunnytv.pick")
                if (pick != null && intent.action in listOf(Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT)) {
                    val result = Intent().setData(Uri.fromFile(File(pick).absoluteFile))
                    shadowOf(activities.last().get()).receiveResult(intent, Activity.RESULT_OK, result)
                }
                continue
            }
            val below = activities.last().windowFocusChanged(false).pause()
            activities += paced {
                Robolectric.buildActivity(Class.forName(component.className).asSubclass(Activity::class.java), intent)
                    .setup().windowFocusChanged(true)
            }
            below.stop().get().window.decorView.visibility = View.INVISIBLE
            pass(1_000)
        }
        while (activities.size > 1 && activities.last().get().isFinishing) {
            val top = activities.removeLast().pause()
            activities.last().restart().resume().windowFocusChanged(true).get().window.decorView.visibility = View.VISIBLE
            top.stop().destroy()
            pass(1_000)
        }
    }

    /**
     * Robolectric's set-up of an activity draws its frames at once; afterwards the display
     * paces frames, one each 16 ms of the clock, so an animation that asks for every frame (a
     * popup polling its place on screen) runs as the clock moves instead of without end.
     */
    private fun <T> paced(start: () -> T): T {
        ShadowChoreographer.setPaused(false)
        // The frame that is already due is drawn first.
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay())
        return start().also {
            ShadowChoreographer.setPaused(true)
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        }
    }

    private fun steps(): List<String> =
        (System.getProperty("sunnytv.keysFile")?.let { File(it).readText() } ?: System.getProperty("sunnytv.keys").orEmpty())
            .split(',', '\n').map { it.trim() }.filter { it.isNotEmpty() }

    /** A remote's key: from the remote's D-pad, down then up. */
    private fun press(window: View, code: Int) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { action ->
        val now = SystemClock.uptimeMillis()
        val event = KeyEvent(now, now, action, code, 0, 0, REMOTE.id, 0, 0, InputDevice.SOURCE_DPAD)
        shadowOf(event).setDevice(REMOTE)
        window.dispatchKeyEvent(event)
    }

    /**
     * Moves the app's clock by [ms] in small steps while its other threads (player, network) work.
     * After each step the windows' Compose content is measured and laid out, as Android's drawing of
     * each frame does (Robolectric draws nothing on its own).
     */
    private fun pass(ms: Long) = repeat((ms / 20).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        windows().forEach(::layOut)
        Thread.sleep(10)
    }

    private fun layOut(view: View) {
        if (view is ViewRootForTest) {
            if (view.hasPendingMeasureOrLayout) view.measureAndLayoutForTest()
        } else if (view is ViewGroup) {
            (0 until view.childCount).forEach { layOut(view.getChildAt(it)) }
        }
    }

    /** Every window's root view, top-most last, as the window manager holds them. */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> = Class.forName("android.view.WindowManagerGlobal").let { global ->
        global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<View>
    }.filter { it.visibility == View.VISIBLE }

    private fun record(step: Int) {
        val views = windows()
        val screen = views.first()
        val bitmap = Bitmap.createBitmap(screen.width.coerceAtLeast(1), screen.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        views.forEach { view ->
            val at = IntArray(2).also { view.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        val name = "%02d".format(step)
        File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(out, "$name.txt").writeText(views.flatMap(::screenTexts).joinToString("\n") + "\n")
    }

    /**
     * Robolectric has no audio codecs: an AAC decoder is registered as the video one is. Each AAC
     * frame it is given comes out as its 1024 samples of 16-bit silence, so the audio clock runs at
     * the stream's pace.
     */
    private fun registerAacDecoder() {
        val silence = object : ShadowMediaCodec.CodecConfig.Codec {
            var frameBytes = 2 * 1024 * 2

            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                frameBytes = 2 * 1024 * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            }

            override fun process(input: ByteBuffer, output: ByteBuffer) {
                if (input.hasRemaining()) output.put(ByteArray(frameBytes))
            }
        }
        ShadowMediaCodec.addDecoder("start.aac.decoder", ShadowMediaCodec.CodecConfig(16 * 1024, 16 * 1024, silence))
        val level = CodecProfileLevel().apply { profile = CodecProfileLevel.AACObjectLC }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("start.aac.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48_000, 2))
                    .setProfileLevels(arrayOf(level))
                    .build(),
            ).build(),
        )
    }

    /**
     * A created SurfaceView has a valid surface the size of the screen, as on a device (Robolectric's
     * holder has none): an ImageReader's, which the native graphics back with a buffer queue (a
     * Surface over a SurfaceTexture gets no native surface there, so it is not valid and the player
     * renders no frame into it). The player renders the video into it and reports its first frame;
     * the app's frame cropper copies from it (Robolectric's PixelCopy finds no window that holds it,
     * so the cropper finds no black bars).
     */
    @Implements(SurfaceView::class)
    class VideoSurfaceView : ShadowSurfaceView() {
        @RealObject private lateinit var view: SurfaceView
        private val holder = object : FakeSurfaceHolder() {
            private val frame by lazy { view.resources.displayMetrics.run { Rect(0, 0, widthPixels, heightPixels) } }
            private val queue by lazy { ImageReader.newInstance(frame.width(), frame.height(), PixelFormat.RGBA_8888, 2) }

            override fun getSurface(): Surface = queue.surface

            override fun getSurfaceFrame(): Rect = frame
        }

        @Implementation
        override fun getHolder(): SurfaceHolder = holder
    }

    private companion object {
        /**
         * The TV remote: a real (non-virtual) input device with a D-pad. Compose's text fields move
         * focus on the arrow keys only when KeyEvent.getDevice() is such a device, which Robolectric
         * answers from the event's shadow; InputDevice.getDevice(id) answers it too.
         */
        val REMOTE: InputDevice = InputDevice.Builder().setId(1).setName("remote")
            .setSources(InputDevice.SOURCE_KEYBOARD or InputDevice.SOURCE_DPAD)
            .setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC).build()

        val KEYS = mapOf(
            "UP" to KeyEvent.KEYCODE_DPAD_UP,
            "DOWN" to KeyEvent.KEYCODE_DPAD_DOWN,
            "LEFT" to KeyEvent.KEYCODE_DPAD_LEFT,
            "RIGHT" to KeyEvent.KEYCODE_DPAD_RIGHT,
            "ENTER" to KeyEvent.KEYCODE_DPAD_CENTER,
            "BACK" to KeyEvent.KEYCODE_BACK,
            "MENU" to KeyEvent.KEYCODE_MENU,
            "DEL" to KeyEvent.KEYCODE_DEL,
        )
    }
}


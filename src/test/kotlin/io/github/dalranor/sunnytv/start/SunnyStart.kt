package io.github.dalranor.sunnytv.start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyCharacterMap
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import io.github.dalranor.sunnytv.MainActivity
import io.github.dalranor.sunnytv.testing.StandInServer
import io.github.dalranor.sunnytv.testing.screenTexts
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start in its host: MainActivity under Robolectric, with the stand-in servers
 * running. Not a test of any job (surefire leaves it out); run it with the README's command.
 * Steps come from -Dsunnytv.keys (or a file named by -Dsunnytv.keysFile), comma-separated:
 * UP, DOWN, LEFT, RIGHT, ENTER, BACK, MENU, WAIT, or text:<characters>, where {emby}, {fnos}
 * and {iptv} stand for the stand-ins' addresses. After the start and after each step it writes
 * target/start/NN.png and NN.txt (the texts on screen). An activity the app starts is run the
 * same way and takes the keys until it finishes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class SunnyStart {
    private val out = File("target/start").apply { deleteRecursively(); mkdirs() }

    @Test
    fun run() {
        StandInServer("python3", "stubs/emby/server.py", "--port", "0").use { emby ->
            StandInServer("python3", "stubs/fnos/server.py", "--port", "0").use { fnos ->
                StandInServer("python3", "stubs/iptv/server.py", "--port", "0").use { iptv ->
                    val addresses = mapOf(
                        "{emby}" to emby.baseUrl,
                        "{fnos}" to fnos.baseUrl + "v/",
                        "{iptv}" to iptv.baseUrl + "channels.m3u",
                    )
                    File(out, "servers.txt").writeText(addresses.entries.joinToString("\n") { "${it.key} ${it.value}" })
                    val activities = ArrayDeque<Activity>()
                    activities += Robolectric.buildActivity(MainActivity::class.java).setup().get()
                    settle()
                    record(activities.last(), 0)
                    steps().forEachIndexed { index, step ->
                        val activity = activities.last()
                        when {
                            step.startsWith("text:") -> addresses.entries
                                .fold(step.removePrefix("text:")) { text, (key, value) -> text.replace(key, value) }
                                .let { KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(it.toCharArray()) }
                                .orEmpty().forEach { activity.dispatchKeyEvent(it) }
                            step == "WAIT" -> Thread.sleep(1_000)
                            else -> press(activity, KEYS.getValue(step))
                        }
                        settle()
                        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity?.let { intent ->
                            val started = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
                            activities += started.setup().get()
                            settle()
                        }
                        while (activities.size > 1 && activities.last().isFinishing) activities.removeLast()
                        record(activities.last(), index + 1)
                    }
                }
            }
        }
    }

    private fun steps(): List<String> =
        (System.getProperty("sunnytv.keysFile")?.let { File(it).readText() } ?: System.getProperty("sunnytv.keys").orEmpty())
            .split(',', '\n').map { it.trim() }.filter { it.isNotEmpty() }

    private fun press(activity: Activity, code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /** Lets the app's work on other threads land, then runs the main looper dry. */
    private fun settle() {
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
    }

    private fun record(activity: Activity, step: Int) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val name = "%02d".format(step)
        File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(out, "$name.txt").writeText(screenTexts(view).joinToString("\n") + "\n")
    }

    private companion object {
        val KEYS = mapOf(
            "UP" to KeyEvent.KEYCODE_DPAD_UP,
            "DOWN" to KeyEvent.KEYCODE_DPAD_DOWN,
            "LEFT" to KeyEvent.KEYCODE_DPAD_LEFT,
            "RIGHT" to KeyEvent.KEYCODE_DPAD_RIGHT,
            "ENTER" to KeyEvent.KEYCODE_DPAD_CENTER,
            "BACK" to KeyEvent.KEYCODE_BACK,
            "MENU" to KeyEvent.KEYCODE_MENU,
        )
    }
}

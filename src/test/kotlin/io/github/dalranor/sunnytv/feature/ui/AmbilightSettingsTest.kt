/*
 * Drives AmbilightSettings inside a bare ComponentActivity and checks both the screen and what
 * reaches the Sp658eStandIn strip and app.ambilight. show() must run first. open() then swaps the
 * section in place, click() acts by test tag, and await() pumps the main looper until the
 * Bluetooth work a click started has landed. The first test goes through connect, colour and
 * brightness, layout, calibration and disconnect in that order, and each step uses the connection
 * the earlier ones made.
 */
package io.github.dalranor.sunnytv.feature.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ApplicationProvider
import io.github.dalranor.sunnytv.SunnyApp
import io.github.dalranor.sunnytv.feature.AppModel
import io.github.dalranor.sunnytv.feature.ambilight.LightLayout
import io.github.dalranor.sunnytv.feature.ambilight.LightOutputLimit
import io.github.dalranor.sunnytv.feature.ambilight.Sp658eProtocol
import io.github.dalranor.sunnytv.testing.Sp658eStandIn
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The light strip settings sections against the stand-in SP658E controller. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television")
class AmbilightSettingsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<SunnyApp>()
    /**
     * AmbilightSettings reads its section from this value. Changing it recomposes the same screen,
     * so the model and the connection carry across sections.
     */
    private val section = mutableStateOf("连接与设备")
    /**
     * Set by show(). The permission test reads the activity's last permission request from it.
     */
    private lateinit var activity: ComponentActivity

    /** Lets the strip's worker run, moving the clock on so its delayed writes and closes come due. */
    private fun await(done: () -> Boolean) {
        // The deadline is wall-clock because the worker runs on real threads. The looper clock
        // moves 50 ms on each pass, so a write delayed by 200 ms comes due after four passes.
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
            // Lets Compose take in state the worker changed, so the next done() check and a later
            // shows() see it.
            rule.waitForIdle()
        }
    }

    private fun show() {
        val model = AppModel(app)
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            CompositionLocalProvider(LocalAppModel provides model, LocalTouchFirst provides true) {
                SunnyTheme(model.settings) { AmbilightSettings(section.value) }
            }
        }
        rule.waitForIdle()
    }

    private fun click(tag: String) {
        rule.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    private fun open(name: String) {
        section.value = name
        rule.waitForIdle()
    }

    /**
     * Matches a substring, so a status line with more text around the phrase still passes.
     */
    private fun shows(text: String) = rule.onNode(hasText(text, substring = true)).assertExists()

    @Test
    fun connectsSetsColourAndBrightnessTestsEdgesCalibratesAndDisconnects() {
        // Both permissions are granted up front so the connect click does not stop to ask for
        // them. The second test leaves them out to reach the request.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val strip = Sp658eStandIn(app).apply { advertise() }
        val lights = app.ambilight
        show()
        click("lights:connect")
        await { lights.connected.value }
        shows("SP658E 已连接")
        assertEquals(strip.address, lights.config.value.deviceAddress)

        open("颜色与亮度")
        // Brightness 102 out of 255 is the 40% that the status line shows below.
        click("lights:brightness:102")
        rule.onNodeWithTag("lights:color-input").performTextReplacement("2050FF")
        click("lights:apply-color")
        // The strip must receive the colour that LightOutputLimit.fixed derives from 0x2050FF at
        // brightness 102, not the raw value.
        await { strip.color == LightOutputLimit.fixed(0x2050FF, 102) && strip.brightness == 102 }
        shows("灯带亮度：40%")
        // Kept so the test can show that the palette dialog's choice replaced it.
        val applied = lights.config.value.fixedColor
        click("lights:palette")
        rule.onNodeWithTag("lights:palette-dialog").performSemanticsAction(SemanticsActions.RequestFocus)
            .performKeyInput { pressKey(Key.DirectionRight); pressKey(Key.DirectionCenter) }
        rule.onNodeWithTag("lights:palette-dialog").assertDoesNotExist()
        assertNotEquals(applied, lights.config.value.fixedColor)

        open("布局校准")
        click("lights:corner-plus")
        val nudged = LightLayout(96, 50, 18, 3, 65)
        // These are the slots the strip should show for the nudged layout with four corner
        // colours. They go through LightOutputLimit.slots with the same 64 used for the marker
        // below.
        val edges = LightOutputLimit.slots(Sp658eProtocol.edges(nudged, intArrayOf(0xff0000, 0x00ff00, 0x0000ff, 0xffff00)), 64)
        // strip.slots stays null until a frame arrives, so this is false until then. contentEquals
        // compares the arrays element by element.
        await { strip.slots?.contentEquals(edges) == true }
        assertEquals(nudged, lights.config.value.layout)

        click("lights:calibrate")
        val dialog = rule.onNodeWithTag("lights:calibration").performSemanticsAction(SemanticsActions.RequestFocus)
        dialog.performKeyInput { pressKey(Key.DirectionRight) }
        await { strip.slots?.contentEquals(LightOutputLimit.slots(Sp658eProtocol.marker(600, 96), 64)) == true }
        // Each of the five Enter presses is followed by waitForIdle, so the dialog handles them
        // one at a time. Calibration then saves the layout with its first field moved from 96 to
        // 97.
        repeat(5) { dialog.performKeyInput { pressKey(Key.Enter) }; rule.waitForIdle() }
        assertEquals(LightLayout(97, 50, 18, 3, 65), lights.config.value.layout)
        shows("定位已保存")

        click("lights:disconnect")
        await { !strip.connected }
        open("连接与设备")
        shows("灯带已断开，保留固定色")
        assertFalse(lights.connected.value)
    }

    @Test
    fun deniedBluetoothPermissionShowsTheNotice() {
        show()
        click("lights:connect")
        // Without the permissions, the connect click asks the activity for them, and Robolectric
        // records that request.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        rule.waitForIdle()
        shows("需要蓝牙权限才能连接灯带")
        // The status comes from the app-wide ambilight object and can change after the notice
        // appears, so the test waits for it instead of asserting it at once.
        await { app.ambilight.status.value == "请在灯带设置中授权蓝牙" }
    }
}

/*
 * Builds the ambient-light settings screen in Compose around the controller held by the
 * application object, collecting its config, status, connection and metrics flows as state. The
 * kind argument picks which panels show; unknown values fall back to the connection panel. The
 * shared flags calibrating and palette open the LightCalibration and LightPalette dialogs after
 * the column, and tip carries messages back from them. LightCalibration walks the user through the
 * strip's end and then four corners, and checks the result before handing it to save.
 */
package io.github.dalranor.sunnytv.feature.ui

import android.graphics.Color
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import io.github.dalranor.sunnytv.SunnyApp
import io.github.dalranor.sunnytv.feature.ambilight.AmbilightController
import io.github.dalranor.sunnytv.feature.ambilight.LightLayout
import io.github.dalranor.sunnytv.feature.ambilight.Sp658eProtocol

@Composable
fun AmbilightSettings(kind: String = "连接与设备") {
    val context = LocalContext.current
    // The controller belongs to the application object, so it outlives this composable; each
    // collected flow below recomposes the screen when it emits.
    val controller = (context.applicationContext as SunnyApp).ambilight
    val config = controller.config.collectAsState()
    val status = controller.status.collectAsState()
    val connected = controller.connected.collectAsState()
    val metrics = controller.metrics.collectAsState()
    val calibrating = remember { mutableStateOf(false) }
    val palette = remember { mutableStateOf(false) }
    // Keyed on fixedColor so the hex text resets after a saved color changes, e.g. 0x00FF80
    // becomes "00FF80".
    val manualHex = remember(config.value.fixedColor) {
        mutableStateOf(String.format("%06X", config.value.fixedColor))
    }
    val tip = remember { mutableStateOf("") }
    val corner = remember { mutableIntStateOf(0) }
    val corners = listOf("左上", "右上", "右下", "左下")
    // The callback rechecks hasPermissions instead of reading the result map, and connects only
    // when every required permission is now held.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (controller.hasPermissions()) controller.connect()
        else tip.value = "需要蓝牙权限才能连接灯带；Android 11 还需允许定位并开启系统定位。"
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Pairs enterSettings (on ON_START, or at once if already started) with leaveSettings (on
    // ON_STOP and on dispose); ON_STOP also clears both dialog flags so they do not reappear on
    // return.
    DisposableEffect(controller, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) controller.enterSettings()
            if (event == Lifecycle.Event.ON_STOP) { palette.value = false; calibrating.value = false; controller.leaveSettings() }
        }; lifecycle.addObserver(observer)
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) controller.enterSettings()
        onDispose { lifecycle.removeObserver(observer); controller.leaveSettings() }
    }
    // Connects directly only when the device was already enabled and permissions are held; a
    // disabled config is first saved with enabled=true, and a missing permission routes the
    // connect through the launcher callback.
    fun connect() {
        val enabled = config.value.enabled
        if (!enabled) controller.save(config.value.copy(enabled = true))
        if (!controller.hasPermissions()) permission.launch(controller.permissions()) else if (enabled) controller.connect()
    }
    Column(Modifier.fillMaxWidth().testTag("settings:ambilight"), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        when (kind) {
            "颜色与亮度" -> {
                // AmbilightPanelContent returns a ColumnScope lambda, which is invoked here with
                // the panel's scope as receiver.
                AmbilightPanel("颜色与亮度", "light") { AmbilightPanelContent(controller, config)(this) }
                AmbilightPanel("固定颜色", "palette") { ColorInputContent(manualHex, controller, config, palette, tip)(this) }
            }
            "布局校准" -> {
                AmbilightPanel("灯珠定位", "frame") { AmbilightLayoutPanel(corners, config, connected, controller, calibrating, tip) }
                AmbilightPanel("四角微调", "settings") { AmbilightCornerPanel(corners, config, controller, corner, tip) }
            }
            "画面同步" -> AmbilightPanel("画面同步", "repeat") { SyncContent(controller, config) }
            "运行状态" -> AmbilightPanel("运行状态", "stats") { AmbilightStatusTexts(status, config, metrics) }
            else -> AmbilightPanel("连接与设备", "light") { ConnectionContent(config, controller, status, connected) { connect() } }
        }
        // The tip stays visible under whichever panel is shown until another message replaces it.
        if (tip.value.isNotBlank()) SunnyText(tip.value, color = SunnyColors.accent, fontSize = 14.sp)
    }
    // If controller.save throws IllegalArgumentException, the dialog stays open and only the tip
    // changes; on success fixed() runs after the new layout is saved.
    if (calibrating.value) LightCalibration(controller, config.value.layout, { calibrating.value = false }, {
        try {
            controller.save(config.value.copy(layout = it)); controller.fixed(); calibrating.value = false; tip.value = "定位已保存"
        } catch (_: IllegalArgumentException) {
            tip.value = "此布局超过七段限制，未保存"
        }
    })
    // Closing without saving also calls fixed(), so the lights leave the preview color on either
    // path.
    if (palette.value) LightPalette(config.value.fixedColor, AmbilightPreviewColor(controller), { palette.value = false; controller.fixed() }) {
        controller.save(config.value.copy(fixedColor = it)); palette.value = false; controller.fixed()
    }
}

@Composable private fun AmbilightPanel(title: String, icon: String, content: @Composable ColumnScope.() -> Unit) { SettingsGroup { PanelBody(title, icon, content) } }

@Composable fun LightPalette(fixedColor: Int, onPreview: (Int) -> Unit, onClose: () -> Unit, onSave: (Int) -> Unit) {
    // Alpha is forced opaque before conversion; the dialog keeps only hue and saturation, since
    // brightness is fixed at 1.
    val hsv = remember(fixedColor) { FloatArray(3).also { Color.colorToHSV(0xFF000000.toInt() or fixedColor, it) } }
    val hue = remember { mutableFloatStateOf(hsv[0]) }
    val sat = remember { mutableFloatStateOf(hsv[1]) }
    // Full brightness; only the RGB part is kept.
    fun selectedColor() = Color.HSVToColor(floatArrayOf(hue.floatValue, sat.floatValue, 1f)) and 0xFFFFFF
    // Recomputed on every recomposition, so the LaunchedEffect below previews each change, e.g.
    // hue 0 with saturation 1 yields 0xFF0000.
    val color = selectedColor()
    val first = remember { FocusRequester() }
    LaunchedEffect(color) { onPreview(color) }
    Dialog(onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        LightPaletteContent(onSave, first, hue, sat, color)
    }
}

@Composable private fun LightCalibration(controller: AmbilightController, layout: LightLayout, close: () -> Unit, save: (LightLayout) -> Unit) {
    // Step 0 picks the strip's last unit, which defines count; steps 1 to 4 set the corners in the
    // order of labels[1..4].
    val step = remember { mutableIntStateOf(0) }
    val count = remember { mutableIntStateOf(layout.count) }
    val current = remember { mutableIntStateOf(layout.count - 1) }
    val corners = remember { mutableStateOf(layout.corners) }
    val error = remember { mutableStateOf("") }
    val first = remember { FocusRequester() }
    val labels = listOf("灯带末端", "左上角", "右上角", "右下角", "左下角")
    // Re-marks the controller whenever the step or the highlighted index changes.
    LaunchedEffect(step.intValue, current.intValue) {
        markCalibrationCenter(controller, current)
    }
    DisposableEffect(Unit) { RestoreLightsOnDispose(controller) }
    fun confirm() {
        if (step.intValue == 0) {
            // Index 2 means only three units (count 3), so fewer than four is refused here.
            if (current.intValue < 3) { error.value = "至少需要四个控制单元"; return }
            count.intValue = current.intValue + 1
            // Clamps corners into the new range, e.g. with count 20 a stored corner 35 becomes 19.
            corners.value = corners.value.map { it.coerceAtMost(count.intValue - 1) }
            step.intValue = 1
            current.intValue = corners.value[0]
            return
        }
        // Writes the chosen index into slot step-1, e.g. step 2 stores the top-right corner.
        val updated = corners.value.toMutableList().also { it[step.intValue - 1] = current.intValue }
        corners.value = updated
        if (step.intValue < 4) {
            step.intValue += 1
            current.intValue = corners.value[step.intValue - 1]
        } else {
            val layout = LightLayout(count.intValue, updated[0], updated[1], updated[2], updated[3])
            // direction() returning null means the corners cross or repeat, so nothing is saved.
            if (layout.direction() == null) { error.value = "四角顺序有交叉或重复，请按返回逐角检查。"; return }
            // Rejects layouts that exceed the protocol's segment limit.
            try {
                // The result is discarded; only whether edges throws decides if the layout is
                // saved.
                Sp658eProtocol.edges(layout, intArrayOf(1, 2, 3, 4))
                save(layout)
            } catch (_: IllegalArgumentException) {
                error.value = "布局超出七段限制，请缩短多余灯带或调整四角。"
            }
        }
    }
    fun back() {
        // Back from step 1 returns to picking the end, with the highlight set to count-1; at step
        // 0 it closes, and dismissing the dialog takes this same path.
        if (step.intValue > 0) { step.intValue -= 1; current.intValue = if (step.intValue == 0) count.intValue - 1 else corners.value[step.intValue - 1]; error.value = "" } else close()
    }
    Dialog({ back() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        CalibrationContent(
            first,
            current,
            step,
            count,
            error,
            corners,
            labels
        ) { confirm() }
    }
}

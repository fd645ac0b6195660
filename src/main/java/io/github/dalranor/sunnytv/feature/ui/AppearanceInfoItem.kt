/*
 * Shows the selected material's name and note, then a line stating whether glass can be used on
 * this device.
 */
package io.github.dalranor.sunnytv.feature.ui

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.dalranor.sunnytv.core.model.AppearancePolicy
import io.github.dalranor.sunnytv.feature.AppModel

/// 选中材质说明 + 当前机器上「玻璃」可用性(受阻原因为空 = 可用)。
@Composable
internal fun AppearanceInfoItem(
    model: AppModel,
    blocked: String?,
    hardwareAccelerated: Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        // When blocked carries a reason, the clear spec is shown instead of the saved material, so
        // a saved glass choice displays as clear.
        val spec = AppearancePolicy.spec(if (blocked == null) model.settings.appearanceMaterial else "clear")
        SectionTitle("材质", spec.name)
        SunnyText(spec.note, color = SunnyColors.secondary, fontSize = 12.sp)
        // Computed for glass whatever material is selected, from the theme setting, the lean
        // result, the SDK level and hardware acceleration.
        val blockedNow = AppearancePolicy.blockedReason(
            "glass",
            model.settings.highPerformanceThemes,
            model.app.lean(model.settings),
            Build.VERSION.SDK_INT,
            hardwareAccelerated,
        )
        // A reason wins; otherwise an SDK below TIRAMISU (33) reads as compatibility mode, e.g.
        // SDK 31 with no reason shows 兼容模式可用.
        SunnyText(
            "Android ${Build.VERSION.RELEASE} · 液态玻璃" +
                if (blockedNow != null) "：$blockedNow" else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) "兼容模式可用" else "可用",
            modifier = Modifier.testTag("appearance:glass-availability"),
            color = SunnyColors.secondary, fontSize = 12.sp,
        )
    }
}

/*
 * Renders the decoder sheet: the decoder actually running, its name, the saved preference, any
 * switching or notice text, then two options that call onChoose with a DecoderMode. A single
 * softwareSelectable flag, derived from the probe inputs, drives three things together: whether
 * the software option is disabled, which option is marked effective, and the semantics of the
 * explanation shown when software decoding is unavailable.
 */
package io.github.dalranor.sunnytv.feature.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.core.playback.DecoderMode
import io.github.dalranor.sunnytv.feature.ui.SunnyText

@Composable
fun DecoderChoiceOverlay(
    preferredMode: DecoderMode,
    actualMode: DecoderMode?,
    decoderName: String,
    switching: Boolean,
    notice: String,
    softwareAvailable: Boolean,
    formatKnown: Boolean,
    probeFinished: Boolean,
    queryFailed: Boolean,
    supplementalLoadFailed: Boolean,
    onChoose: (DecoderMode) -> Unit,
    onClose: () -> Unit,
) {
    PlayerSheet("解码", onClose) {
        // A null actualMode with a non-blank decoderName means a decoder is running but did not
        // report whether it is hardware, which is different from no decoder yet.
        val actualText = when (actualMode) {
            DecoderMode.HARDWARE -> "硬件解码"
            DecoderMode.SOFTWARE -> "软件解码"
            null -> if (decoderName.isBlank()) "等待解码器初始化" else "系统解码（设备未报告硬件属性）"
        }
        SunnyText("实际解码：$actualText", Modifier.testTag("player:decoder:actual"), color = Color.White, fontSize = 15.sp)
        SunnyText(
            "解码器：${decoderName.ifBlank { "尚未初始化" }}",
            Modifier.testTag("player:decoder:name"),
            color = Color.White.copy(alpha = 0.72f),
            fontSize = 12.sp,
        )
        SunnyText(
            "解码偏好：${if (preferredMode == DecoderMode.HARDWARE) "硬件优先" else "软件解码"}",
            color = Color.White.copy(alpha = 0.72f),
            fontSize = 12.sp,
        )
        if (switching) SunnyText("正在切换解码器…", Modifier.testTag("player:decoder:switching"), color = Color.White, fontSize = 13.sp)
        if (notice.isNotBlank()) {
            SunnyText(
                notice,
                Modifier.testTag("player:decoder:notice"),
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 13.sp,
                lineHeight = 20.sp,
            )
        }
        // Software decoding can be chosen unless the probe has definitively ruled it out.
        val softwareSelectable = !(!softwareAvailable && formatKnown && probeFinished && !queryFailed)
        DecoderModeOption(
            "硬件解码（默认，失败尝试软解）",
            DecoderMode.HARDWARE,
            preferredMode,
            switching,
            effective = preferredMode == DecoderMode.HARDWARE || !softwareSelectable,
            onChoose,
        )
        DecoderModeOption(
            "软件解码",
            DecoderMode.SOFTWARE,
            preferredMode,
            switching || !softwareSelectable,
            effective = preferredMode == DecoderMode.SOFTWARE && softwareSelectable,
            onChoose,
        )
        if (!softwareAvailable) {
            // Branches are checked in order. An unknown format wins over an unfinished probe, and
            // a failed query wins over a supplemental load failure.
            val message = when {
                !formatKnown -> "尚未取得视频格式；可尝试软件解码，兼容性将在读取视频后确定。"
                !probeFinished -> "正在检查此视频的软件解码能力。"
                queryFailed -> "无法查询设备的软件解码能力；可尝试软件解码。"
                supplementalLoadFailed -> "内置视频软解加载失败，且未发现兼容的系统软解。"
                else -> "此视频没有发现兼容的软件解码器。HDR 和受保护的视频仍需兼容的设备解码器。"
            }
            SunnyText(
                message,
                Modifier
                .testTag("player:decoder:software-unavailable")
                .semantics {
                    // The message's semantics mirror the software option, so accessibility
                    // services read it as disabled and selected under the same conditions.
                    if (!softwareSelectable) disabled()
                    selected = preferredMode == DecoderMode.SOFTWARE
                },
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 13.sp,
                lineHeight = 20.sp,
            )
        }
    }
}

@Composable
private fun DecoderModeOption(label: String, option: DecoderMode, selectedMode: DecoderMode, switching: Boolean, effective: Boolean, onChoose: (DecoderMode) -> Unit) {
    // Selection follows the saved preference, not the decoder actually running.
    val selected = selectedMode == option
    PlayerOption(
        label,
        selected,
        effective,
        Modifier
            .testTag("player:decoder:${if (option == DecoderMode.HARDWARE) "hardware" else "software"}")
            .semantics {
                role = Role.RadioButton
                this.selected = selected
                // Both options report as disabled while a switch is in progress, matching the
                // !switching argument below.
                if (switching) disabled()
            },
        !switching,
        "settings",
    ) { onChoose(option) }
}

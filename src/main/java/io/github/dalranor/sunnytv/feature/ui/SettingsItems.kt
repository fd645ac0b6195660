package io.github.dalranor.sunnytv.feature.ui

import android.content.Context
import android.view.Display
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.core.model.AppearanceDefaults
import io.github.dalranor.sunnytv.core.model.DisplayModePolicy
import io.github.dalranor.sunnytv.core.model.EmbyProfile
import io.github.dalranor.sunnytv.core.model.PlaybackRequest
import io.github.dalranor.sunnytv.core.model.Presentation
import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.core.model.SourceKind
import io.github.dalranor.sunnytv.core.network.HttpPolicy
import io.github.dalranor.sunnytv.core.network.safeError
import io.github.dalranor.sunnytv.feature.AppModel
import io.github.dalranor.sunnytv.feature.player.PlayerActivity

// Settings items that SettingsSectionContent calls and no file held a body for.

/** The section heading: the category, with the section beside it when the two differ. */
@Composable
internal fun DetailHeader(section: String, category: MutableState<String>) {
    SectionTitle(category.value, if (section != category.value) section else "")
}

/** The colour of small notice tags. */
internal val Mauve = Color(0xFFB497D6)

/** A short notice in a tinted pill. */
@Composable
internal fun MiniTag(text: String, color: Color) {
    SunnyText(
        text,
        Modifier.background(color.copy(alpha = 0.16f), sunnyShape(10.dp)).padding(horizontal = 12.dp, vertical = 6.dp),
        color = color,
        fontSize = 13.sp,
    )
}

/** A media server the home screen can show; choosing it makes it the primary source and reloads home. */
@Composable
internal fun HomeSourceCard(source: SourceConfig, model: AppModel) {
    val active = source.id == model.activeSourceId
    FocusTile("active-source:${source.id}", Modifier.fillMaxWidth(), selected = active, onClick = {
        if (!active) {
            model.saveSettings(model.settings.copy(primarySourceId = source.id))
            model.refresh()
        }
    }) { _ ->
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            SourceBrandIcon(source, Modifier.size(38.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                SunnyText(source.name, color = SunnyColors.text, fontSize = 17.sp, maxLines = 2, localize = false)
                SunnyText(sourceBrandName(source), color = SunnyColors.secondary, fontSize = 12.sp)
            }
            if (active) LineIcon("check", color = SunnyColors.accent)
        }
    }
}

/** Values of the performance mode that SunnyApp.lean reads. */
internal val performanceModes = listOf("auto" to "自动", "low" to "低负载模式", "high" to "高性能")

/** The display mode the app asks the television for (DisplayModePolicy). */
internal val displayModes = listOf(
    DisplayModePolicy.AUTO to "自动（不切换）",
    DisplayModePolicy.FHD to "1080p",
    DisplayModePolicy.NATIVE to "原生分辨率",
)

/** Run and display: the performance mode and the display mode, each opening its chooser. */
@Composable
internal fun ColumnScope.RunDisplayRows(model: AppModel, chooser: MutableState<String?>) {
    SettingsActionRow(
        id = "setting:性能模式",
        title = "性能模式",
        value = performanceModes.firstOrNull { it.first == model.settings.performanceMode }?.second ?: "自动",
    ) { chooser.value = "performance" }
    SettingsDivider()
    SettingsActionRow(
        id = "setting:界面分辨率",
        title = "界面分辨率",
        value = displayModes.first { it.first == DisplayModePolicy.normalize(model.settings.displayModePreference) }.second,
    ) { chooser.value = "display-mode" }
}

/** What the display offers: its current mode, the modes it can switch to and its HDR types. */
@Composable
internal fun DisplayDiagnostics() {
    val display = LocalView.current.display
    val text = remember(display) {
        if (display == null) "显示信息不可用"
        else {
            val mode = display.mode
            val modes = display.supportedModes.map { "${it.physicalWidth}×${it.physicalHeight} ${"%.0f".format(it.refreshRate)}Hz" }.distinct()
            @Suppress("DEPRECATION")
            val hdr = display.hdrCapabilities?.supportedHdrTypes?.map(::hdrName).orEmpty()
            "显示：${mode.physicalWidth}×${mode.physicalHeight} · ${"%.0f".format(mode.refreshRate)} Hz\n" +
                "可切换模式：${modes.joinToString()}\n" +
                "HDR：${hdr.joinToString().ifEmpty { "不支持" }}"
        }
    }
    SunnyText(text, Modifier.testTag("settings:display-diagnostics"), color = SunnyColors.secondary, fontSize = 14.sp, lineHeight = 25.sp)
}

private fun hdrName(type: Int): String = when (type) {
    Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION -> "Dolby Vision"
    Display.HdrCapabilities.HDR_TYPE_HDR10 -> "HDR10"
    Display.HdrCapabilities.HDR_TYPE_HLG -> "HLG"
    Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS -> "HDR10+"
    else -> "HDR ($type)"
}

/** On a television the main buttons always stay at the top. */
@Composable
internal fun MobileNavigationUnavailable() {
    SunnyText("主按钮位置：顶部。底部主按钮仅在手机上提供。", color = SunnyColors.secondary, fontSize = 12.sp)
}

/** Whether .strm items are always read through the server (the fallback note below explains it). */
@Composable
internal fun PlaybackEngineSetting(model: AppModel) {
    ToggleRow(
        title = "STRM 一律走服务端",
        summary = "关闭时电视直连 STRM 地址，连不上时自动改由服务端读取",
        checked = model.settings.preferServerPlayback,
    ) { model.saveSettings(model.settings.copy(preferServerPlayback = !model.settings.preferServerPlayback)) }
}

/** The subtitle preference for media that has none of its own. */
@Composable
internal fun PlayerOptionSetting(model: AppModel, chooser: MutableState<String?>) {
    SettingChoiceRow("默认字幕", subtitlePreferenceChoices.firstOrNull { it.first == model.settings.subtitlePreference }?.second ?: "跟随媒体默认") {
        chooser.value = "subtitle-preference"
    }
}

internal val subtitlePreferenceChoices = listOf("default" to "跟随媒体默认") + Presentation.subtitles

/** An address to play directly. */
@Composable
internal fun DirectUrlField(directUrl: MutableState<String>) {
    Field("直接播放地址（http:// 或 https://）", directUrl.value, { directUrl.value = it }, testTag = "settings:direct-url")
}

/** Plays the address typed above in the player; an address that is not http(s) is refused. */
@Composable
internal fun DirectUrlPlayAction(context: Context, model: AppModel, directUrl: MutableState<String>) {
    Action("播放此地址", "settings:direct-url-play") {
        val url = directUrl.value.trim()
        runCatching { HttpPolicy.validate(url) }
            .onSuccess { context.startActivity(PlayerActivity.intent(context, PlaybackRequest(sourceId = "", url = url, title = url.substringAfterLast('/').ifBlank { url }))) }
            .onFailure { model.setMessage(safeError(it)) }
    }
}

/** The image section heading. */
@Composable
internal fun CacheTitle() {
    SectionTitle("图片")
}

/** What playback does not offer yet. */
@Composable
internal fun AudioTitle() {
    SunnyText(
        "HDR、杜比视界、音频直通、字幕延迟和自动跨季续播需要后续真机验证；未提供假开关。",
        color = SunnyColors.secondary,
        fontSize = 13.sp,
        lineHeight = 22.sp,
    )
}

/** Keeps the screen on while the app is shown. */
@Composable
internal fun AudioSetting(model: AppModel) {
    ToggleRow(
        title = "保持屏幕常亮",
        summary = "浏览和暂停时不让电视进入屏保",
        checked = model.settings.keepScreenOn,
    ) { model.saveSettings(model.settings.copy(keepScreenOn = !model.settings.keepScreenOn)) }
}

/** Opens or closes the list of TV sources. */
@Composable
internal fun ExpandableSectionHeader(expanded: MutableState<Boolean>, tvSources: List<SourceConfig>) {
    SettingChoiceRow("TV 视频源（${tvSources.size}）", if (expanded.value) "收起  ⌃" else "展开  ⌄") {
        expanded.value = !expanded.value
    }
}

/** Asks to remove every source (confirmed in a dialog). */
@Composable
internal fun ResetSettings(resetConfirm: MutableState<Boolean>) {
    Action("重置全部来源", "sources:reset", danger = true) { resetConfirm.value = true }
}

/** What the last restore did. */
@Composable
internal fun RestoreStatus(message: MutableState<String>) {
    SunnyText(message.value, Modifier.testTag("appearance:restore-status"), color = SunnyColors.accent, fontSize = 13.sp)
}

/** Sets one appearance group back to its defaults. */
@Composable
internal fun RestoreAction(id: String, model: AppModel, message: MutableState<String>, label: String) {
    Action("恢复「$label」默认", "appearance:restore:$id") {
        model.saveSettings(AppearanceDefaults.restore(model.settings, id))
        message.value = "已恢复「$label」的默认设置"
    }
}

/** Adds an fnOS media server. */
@Composable
internal fun SaveSource(adding: MutableState<SourceKind?>) {
    SourceAddCard(SourceKind.FNOS, EmbyProfile.STANDARD, "飞牛影视", "连接飞牛 NAS 的影视服务", "source:add-fnos") { adding.value = SourceKind.FNOS }
}

/** Adds a CloudDrive2 WebDAV server. */
@Composable
internal fun DirectSourceOption(adding: MutableState<SourceKind?>) {
    SourceAddCard(SourceKind.CLOUDDRIVE, EmbyProfile.STANDARD, "CloudDrive2", "添加 WebDAV 文件夹", "source:add-clouddrive") { adding.value = SourceKind.CLOUDDRIVE }
}

/** The name shown for a font choice: the imported font's name, else the system font. */
internal fun fontChoiceLabel(choice: String, customFontName: String): String =
    if (choice == "custom") customFontName.ifBlank { "自定义字体" } else "系统默认"

/** Uses an imported font for the interface, or for subtitles when [fontTarget] says "subtitle". */
internal fun applyImportedFont(model: AppModel, fontTarget: MutableState<String>, id: String, label: String) {
    val next = model.settings.copy(customFontFile = id, customFontName = label)
    model.saveSettings(if (fontTarget.value == "subtitle") next.copy(subtitleFontChoice = "custom") else next.copy(fontChoice = "custom"))
    model.setMessage("已导入字体：$label")
}

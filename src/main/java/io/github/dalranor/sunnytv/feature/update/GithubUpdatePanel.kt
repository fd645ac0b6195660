/*
 * Renders an update settings panel that checks for a newer release, downloads it over a chosen
 * channel and hands the APK to the system installer. GithubUpdatePanel keeps its state in
 * remembered Compose state. check() fills release and status. startDownload() needs a release
 * newer than this build and stores the file in ready. install() may set waitingPermission, so the
 * ON_RESUME observer can retry after the user comes back from the permission screen. While busy is
 * set, the panel's tiles lose focusability, and download and page opening return early. Two
 * private dialogs choose the automatic-download channel and the version-check source, saving to
 * ConfigStore and updating the panel's state.
 */
package io.github.dalranor.sunnytv.feature.update

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import io.github.dalranor.sunnytv.core.storage.ConfigStore
import io.github.dalranor.sunnytv.feature.ui.FocusTile
import io.github.dalranor.sunnytv.feature.ui.LocalAppModel
import io.github.dalranor.sunnytv.feature.ui.LocalPageKey
import io.github.dalranor.sunnytv.feature.ui.SettingsGroup
import io.github.dalranor.sunnytv.feature.ui.SunnyColors
import io.github.dalranor.sunnytv.feature.ui.SunnyText
import io.github.dalranor.sunnytv.feature.ui.SurfaceDialog
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The three optional parameters replace the release lookup, the download and the install step. If
 * latest or downloadOverride is null, or either returns null, the OfficialUpdates calls are used
 * instead. If installOverride is given, install() returns before updating waitingPermission or
 * status.
 */
@Composable
fun GithubUpdatePanel(
    latest: (suspend () -> GithubUpdates.Release?)? = null,
    downloadOverride: (suspend (GithubUpdates.Release, (Int?) -> Unit) -> File?)? = null,
    installOverride: ((File) -> Unit)? = null,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    // One ConfigStore is remembered for the panel's lifetime and shared by every handler and
    // dialog callback below.
    val config = remember { ConfigStore(context) }
    // These start from the stored config. The ON_RESUME observer reads them again, so changes
    // saved while the panel was hidden show up when the user returns.
    var githubOnly by remember { mutableStateOf(config.githubUpdateFallbackOnly()) }
    var autoEnabled by remember { mutableStateOf(config.githubAutomaticUpdates()) }
    var defaultChannel by remember { mutableStateOf(automaticDownloadChannel(config.automaticUpdateDownloadChannel())) }
    var showChannelPicker by remember { mutableStateOf(false) }
    var editingChannel by remember { mutableStateOf(false) }
    var showSourcePicker by remember { mutableStateOf(false) }
    // Release and status are held as MutableState objects as well as delegated vars, because the
    // check tile's content receives the holders themselves rather than their current values.
    val releaseState = remember { mutableStateOf<GithubUpdates.Release?>(null) }
    var release by releaseState
    val statusState = remember { mutableStateOf("正在检测…") }
    var status by statusState
    var busy by remember { mutableStateOf(false) }
    // ready keeps the last downloaded APK until a new check or download discards it.
    // waitingPermission becomes true only when install() finds the app cannot yet request package
    // installs.
    var ready by remember { mutableStateOf<File?>(null) }
    var waitingPermission by remember { mutableStateOf(false) }

    fun install(file: File) {
        if (installOverride != null) {
            installOverride(file)
            return
        }
        // This is checked before the installer is launched. On API 26 and later the app needs
        // permission to install packages; below API 26 the flag stays false.
        waitingPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()
        ExperimentalUpdater(context).install(file)
        // Status is set only after the installer call returns. If ExperimentalUpdater throws,
        // status is left unchanged and the exception passes to the caller.
        status = if (waitingPermission) "请允许安装应用，返回后将自动打开安装确认" else "已打开系统安装确认"
    }

    // Only deletes APKs this panel downloaded into the update cache.
    fun discardReady() {
        // Example: a file named github-3fa9c1-02.apk inside cacheDir/updates is deleted, while a
        // file elsewhere, or one named github-ABC.apk (uppercase), is kept on disk. In every case
        // the reference is cleared.
        ready
            ?.takeIf { it.parentFile == File(context.cacheDir, "updates") && Regex("github-[0-9a-f-]+\\.apk").matches(it.name) }
            ?.delete()
        ready = null
        waitingPermission = false
    }

    suspend fun check() {
        busy = true
        // Discarding first clears ready, so the install tile stays hidden until a new download
        // finishes.
        discardReady()
        try {
            // A null result from latest falls back to the official lookup, which uses githubOnly
            // to choose where to query.
            val found = latest?.invoke() ?: OfficialUpdates.latest(githubOnly)
            release = found
            // 120 is the version code of this build.
            status = if (found.versionCode > 120L) "发现新版本" else "当前已是最新版本"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Clearing release on failure makes startDownload refuse to start until a later check
            // succeeds.
            release = null
            status = "检测失败，点击重试"
        } finally {
            busy = false
        }
    }

    // The guards below run in order: already busy, no release checked yet, or the release is not
    // newer than this build. Each one returns before any file is touched.
    fun startDownload(channel: UpdateChannel) {
        if (busy) return
        val selected = release
        if (selected == null) {
            status = "请先检测最新版本"
            return
        }
        if (selected.versionCode <= 120L) {
            status = "当前已是最新版本，无需下载"
            return
        }
        // The old APK is dropped before busy is set, so ready never refers to an older file while
        // the new download runs.
        discardReady()
        busy = true
        status = "正在下载…"
        // The job runs in the panel's composition scope and is cancelled if the panel leaves
        // composition.
        scope.launch {
            try {
                // Example mapping: 42 becomes the "downloading 42%" text, 100 becomes the
                // verifying text, and null shows the download status with no percentage.
                val progress: (Int?) -> Unit = { percent ->
                    status = when {
                        percent == null -> "正在下载…"
                        percent == 100 -> "下载完成，正在校验…"
                        else -> "正在下载 $percent%"
                    }
                }
                val file = downloadOverride?.invoke(selected, progress)
                    ?: OfficialUpdates.download(context, selected, channel, progress)
                // ready is set before installing, so the resume observer and the install tile can
                // reuse the same file if the installer has to wait for permission.
                ready = file
                install(file)
            } catch (e: CancellationException) {
                throw e
            } catch (e: UpdateDownloadBusyException) {
                // Both download exceptions show their own message as the status, or an empty
                // string if the message is null.
                status = e.message ?: ""
            } catch (e: UpdateChannelConflictException) {
                status = e.message ?: ""
            } catch (e: Exception) {
                // Any other Exception, including one thrown by install(), ends in the generic
                // failure status for this channel.
                status = "此渠道下载或校验失败，请重试或选择其他渠道"
            } finally {
                // Clearing busy here lets the install-ready tile appear if ready is set.
                busy = false
            }
        }
    }

    // Does nothing while busy. If opening the link fails, the URL is put in the status so the user
    // can open it on another device.
    fun openPage(url: String) {
        if (busy) return
        runCatching { uriHandler.openUri(url) }
            .onFailure { status = "无法打开浏览器，请在其他设备访问 $url" }
    }

    // Runs check() on first composition and again whenever githubOnly changes, whether through the
    // source dialog or the resume re-read. A new value cancels a check that is still running.
    LaunchedEffect(githubOnly) { check() }
    // The observer is added once for each lifecycle and removed when the effect is disposed.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                autoEnabled = config.githubAutomaticUpdates()
                defaultChannel = automaticDownloadChannel(config.automaticUpdateDownloadChannel())
                githubOnly = config.githubUpdateFallbackOnly()
                // Resume the install once the user has granted the install permission.
                if (waitingPermission && (
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()
                    )
                ) {
                    // The flag is cleared before retrying, so a later resume opens the installer
                    // again only if install() sets the flag anew.
                    waitingPermission = false
                    val file = ready
                    if (file != null) {
                        // This runs inside a lifecycle callback with no surrounding try. On
                        // failure, ready is kept so the install tile can retry.
                        runCatching { install(file) }
                            .onFailure { status = "无法打开安装器，请点击安装更新重试" }
                    }
                }
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Example: versionCode 121 makes available true; 120, or no release at all, makes it false.
    val available = release?.versionCode?.let { it > 120L } == true
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Tapping launches check() in the panel scope. While busy, the tile is only made
            // unfocusable, not blocked.
            FocusTile(
                "update:check",
                modifier = Modifier.fillMaxWidth(),
                restoreFocus = true,
                focusable = !busy,
                onClick = { scope.launch { check() } },
            ) { focused -> with(GithubUpdateFocusContent(28.sp, releaseState, statusState)) { invoke(focused) } }
        }
        SunnyText("更新渠道", color = SunnyColors.secondary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Focus starts on this tile only when a newer release is available.
                FocusTile(
                    "update:download-server",
                    modifier = Modifier.weight(1f),
                    autoFocus = available,
                    restoreFocus = true,
                    focusable = !busy,
                    onClick = { startDownload(UpdateChannel.SERVER) },
                ) {
                    SunnyText("官网")
                }
                FocusTile(
                    "update:download-github",
                    modifier = Modifier.weight(1f),
                    restoreFocus = true,
                    focusable = !busy,
                    onClick = { startDownload(UpdateChannel.GITHUB) },
                ) {
                    SunnyText("GitHub")
                }
                // This tile opens an external page instead of downloading, so a failure only
                // updates the status text.
                FocusTile(
                    "update:download-quark",
                    modifier = Modifier.weight(1f),
                    restoreFocus = true,
                    focusable = !busy,
                    onClick = { openPage("https://pan.quark.cn/") },
                ) {
                    SunnyText("夸克")
                }
            }
        }
        SettingsGroup {
            // Turning the feature off is saved right away. Turning it on only opens the channel
            // picker, and the setting is saved only when the user confirms there.
            FocusTile(
                "update:automatic",
                modifier = Modifier.fillMaxWidth(),
                selected = autoEnabled,
                restoreFocus = true,
                focusable = !busy,
                onClick = {
                    if (autoEnabled) {
                        config.disableGithubAutomaticUpdates()
                        autoEnabled = false
                    } else {
                        editingChannel = false
                        showChannelPicker = true
                    }
                },
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    UpdateRadioIndicator(autoEnabled)
                    SunnyText("自动更新")
                }
            }
            if (autoEnabled) {
                // Shown only while automatic updates are on. It reopens the picker in editing mode
                // with the saved channel preselected.
                FocusTile(
                    "update:automatic-channel",
                    modifier = Modifier.fillMaxWidth(),
                    restoreFocus = true,
                    focusable = !busy,
                    onClick = {
                        editingChannel = true
                        showChannelPicker = true
                    },
                ) {
                    // Every channel other than SERVER is labelled GitHub.
                    SunnyText(if (defaultChannel == UpdateChannel.SERVER) "官网" else "GitHub")
                }
            }
        }
        // Shown only when a downloaded file exists and no work is running, for example after the
        // user left the installer or refused permission.
        if (ready != null && !busy) {
            FocusTile(
                "update:install-ready",
                modifier = Modifier.fillMaxWidth(),
                restoreFocus = true,
                onClick = {
                    val file = ready
                    if (file != null) {
                        runCatching { install(file) }
                            .onFailure { status = "无法打开系统安装器" }
                    }
                },
            ) {
                SunnyText("安装更新")
            }
        }
        SunnyText(
            "个人开发者维护，官网存储与带宽有限。下载较慢时，可选择 GitHub 或夸克。安装仍由系统确认。",
            color = SunnyColors.secondary,
            fontSize = 12.sp,
            lineHeight = 20.sp,
        )
        // Opens the dialog that decides where check() looks for releases.
        FocusTile(
            "update:more",
            restoreFocus = true,
            focusable = !busy,
            onClick = { showSourcePicker = true },
        ) {
            SunnyText("版本检测来源")
        }
    }
    if (showChannelPicker) {
        // When enabling, current is null, so no option is preselected and the confirm tile cannot
        // be focused until the user picks one.
        DefaultUpdateChannelDialog(
            current = if (editingChannel) defaultChannel else null,
            editing = editingChannel,
            onDismiss = { showChannelPicker = false },
            onConfirm = { channel ->
                config.enableGithubAutomaticUpdates(channel.preferenceValue)
                defaultChannel = channel
                autoEnabled = true
                showChannelPicker = false
            },
        )
    }
    if (showSourcePicker) {
        // Option tiles cannot be focused while a check or download is running.
        UpdateQuerySourceDialog(githubOnly = githubOnly, enabled = !busy, onDismiss = { showSourcePicker = false }) { only ->
            if (githubOnly != only) {
                config.setGithubUpdateFallbackOnly(only)
                githubOnly = only
                release = null
            }
            showSourcePicker = false
        }
    }
}

/**
 * The selection is kept locally and passed to onConfirm only from the confirm tile. Cancel and
 * dismiss leave the saved channel unchanged.
 */
@Composable
private fun DefaultUpdateChannelDialog(
    current: UpdateChannel?,
    editing: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (UpdateChannel) -> Unit,
) {
    val model = LocalAppModel.current
    val pageKey = LocalPageKey.current
    // This is captured once, when the dialog first composes. On dispose, anything written to this
    // page's focus entry while the dialog was open is overwritten with it.
    val savedFocus = remember { model.focusMemory[pageKey] }
    DisposableEffect(Unit) {
        // Restore the page's remembered focus once the dialog closes.
        onDispose { savedFocus?.let { model.focusMemory[pageKey] = it } }
    }
    // Seeded from current only once; changes to current while the dialog is open are ignored.
    var selectedChannel by remember { mutableStateOf(current) }
    SurfaceDialog(onDismiss, panelWidth = 460.dp, panelTag = "update:default-dialog") {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            SunnyText("选择默认更新方式", color = SunnyColors.text, fontSize = 21.sp, fontWeight = FontWeight.SemiBold)
            SunnyText(
                if (editing) "更改后，自动更新将使用所选渠道。" else "开启自动更新前，请选择一个默认下载渠道。",
                color = SunnyColors.secondary,
                fontSize = 13.sp,
                lineHeight = 20.sp,
            )
            // index is used only to give the first option focus when nothing is selected yet.
            listOf(UpdateChannel.SERVER, UpdateChannel.GITHUB).forEachIndexed { index, option ->
                FocusTile(
                    "dialog:update-channel:${option.preferenceValue}",
                    modifier = Modifier.fillMaxWidth().semantics {
                        role = Role.RadioButton
                        selected = selectedChannel == option
                    },
                    selected = selectedChannel == option,
                    autoFocus = selectedChannel == option || (selectedChannel == null && index == 0),
                    restoreFocus = true,
                    onClick = { selectedChannel = option },
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        UpdateRadioIndicator(selectedChannel == option)
                        SunnyText(if (option == UpdateChannel.SERVER) "官网" else "GitHub")
                    }
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                FocusTile(
                    "dialog:update-channel:cancel",
                    modifier = Modifier.weight(1f),
                    restoreFocus = true,
                    onClick = onDismiss,
                ) {
                    SunnyText("取消")
                }
                // With no selection the tile cannot be focused and its label uses the secondary
                // colour, so the user must choose a channel before confirming.
                FocusTile(
                    "dialog:update-channel:confirm",
                    modifier = Modifier.weight(1f),
                    restoreFocus = true,
                    focusable = selectedChannel != null,
                    onClick = { selectedChannel?.let(onConfirm) },
                ) {
                    SunnyText(
                        if (editing) "保存" else "开启自动更新",
                        color = if (selectedChannel != null) SunnyColors.text else SunnyColors.secondary,
                    )
                }
            }
        }
    }
}

/**
 * Has no confirm step: choosing an option calls onSelect directly, and the caller closes the
 * dialog.
 */
@Composable
private fun UpdateQuerySourceDialog(githubOnly: Boolean, enabled: Boolean, onDismiss: () -> Unit, onSelect: (Boolean) -> Unit) {
    val model = LocalAppModel.current
    val pageKey = LocalPageKey.current
    // Captured on first composition and written back on dispose, so focus returns to where it was
    // on the page before the dialog opened.
    val savedFocus = remember { model.focusMemory[pageKey] }
    DisposableEffect(Unit) {
        // Restore the page's remembered focus once the dialog closes.
        onDispose { savedFocus?.let { model.focusMemory[pageKey] = it } }
    }
    SurfaceDialog(onDismiss, panelWidth = 460.dp, panelTag = "update:query-dialog") {
        SunnyText("版本检测来源", color = SunnyColors.text, fontSize = 21.sp, fontWeight = FontWeight.SemiBold)
        SunnyText("版本检测与自动下载方式分别设置。", color = SunnyColors.secondary, fontSize = 13.sp, lineHeight = 20.sp)
        // false stands for the official server source and true for GitHub only, matching
        // githubOnly.
        listOf(false, true).forEach { option ->
            FocusTile(
                if (option) "update:check-github" else "update:check-server",
                modifier = Modifier.fillMaxWidth().semantics {
                    role = Role.RadioButton
                    selected = option == githubOnly
                },
                selected = option == githubOnly,
                autoFocus = option == githubOnly,
                restoreFocus = true,
                focusable = enabled,
                onClick = { onSelect(option) },
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    UpdateRadioIndicator(option == githubOnly)
                    SunnyText(if (option) "GitHub" else "官网")
                }
            }
        }
    }
}

/**
 * Draws a 20 dp ring in the accent or secondary colour, with an 11 dp accent dot inside when
 * selected.
 */
@Composable
private fun UpdateRadioIndicator(selected: Boolean) {
    val color = if (selected) SunnyColors.accent else SunnyColors.secondary
    Box(Modifier.size(20.dp).border(1.5.dp, color, CircleShape), contentAlignment = Alignment.Center) {
        if (selected) Box(Modifier.size(11.dp).background(SunnyColors.accent, CircleShape))
    }
}

package io.github.dalranor.sunnytv.feature.update

import android.content.Context
import android.os.Build
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The update panel's download tile, with the panel's state passed in: checks that a newer release
 * (above version code 120) was found, downloads it from [channel] with progress in [status], keeps
 * the verified file in [ready] and hands it to the installer. Nothing starts while [busy].
 */
internal fun githubUpdatePanelStartDownload(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    release: MutableState<GithubUpdates.Release?>,
    status: MutableState<String?>,
    ready: MutableState<File?>,
    context: Context,
    waitingPermission: MutableState<Boolean>,
    downloadOverride: (suspend (GithubUpdates.Release, (Int) -> Unit) -> File)?,
    installOverride: ((File) -> Unit)?,
    channel: UpdateChannel,
) {
    if (busy.value) return
    val selected = release.value
    if (selected == null) {
        status.value = "请先检测最新版本"
        return
    }
    if (selected.versionCode <= 120L) {
        status.value = "当前已是最新版本，无需下载"
        return
    }
    // Only APKs this panel downloaded into the update cache are deleted.
    ready.value?.takeIf { it.parentFile == File(context.cacheDir, "updates") && Regex("github-[0-9a-f-]+\\.apk").matches(it.name) }?.delete()
    ready.value = null
    waitingPermission.value = false
    busy.value = true
    status.value = "正在下载…"
    scope.launch {
        try {
            val progress: (Int) -> Unit = { percent ->
                status.value = if (percent == 100) "下载完成，正在校验…" else "正在下载 $percent%"
            }
            val file = downloadOverride?.invoke(selected, progress)
                ?: OfficialUpdates.download(context, selected, channel, progress)
            ready.value = file
            if (installOverride != null) {
                installOverride(file)
            } else {
                waitingPermission.value = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !context.packageManager.canRequestPackageInstalls()
                ExperimentalUpdater(context).install(file)
                status.value = if (waitingPermission.value) "请允许安装应用，返回后将自动打开安装确认" else "已打开系统安装确认"
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: UpdateDownloadBusyException) {
            status.value = e.message
        } catch (e: UpdateChannelConflictException) {
            status.value = e.message
        } catch (e: Exception) {
            status.value = "此渠道下载或校验失败，请重试或选择其他渠道"
        } finally {
            busy.value = false
        }
    }
}

/** Opens [url] in a browser; when none can, [status] shows the address to type elsewhere. */
internal fun githubUpdatePanelOpenPage(busy: MutableState<Boolean>, uri: UriHandler, status: MutableState<String?>, url: String) {
    if (busy.value) return
    runCatching { uri.openUri(url) }.onFailure { status.value = "无法打开浏览器，请在其他设备访问 $url" }
}

/*
 * A two-step dialog for adding a WebDAV source. The login form collects a name, address, user and
 * password, and connect asks the app model to open a DAV browser and load its root. The browse
 * step then lets the user go into folders, go up, retry a failed load, and hand the shown
 * directory to the model as the selection. Which step is shown depends only on whether page is
 * null. browser, page, loading, error, failedDirectory and loadJob are shared by every handler,
 * and each handler that starts work first checks loading and model.busy.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.source.clouddrive.DavFolderBrowser
import io.github.dalranor.sunnytv.source.clouddrive.DavFolderPage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
internal fun AddCloudDriveDialog(
    onClose: () -> Unit,
    onConnected: () -> Unit
) {
    val model = LocalAppModel.current
    val scope = rememberCoroutineScope()
    val motion = LocalTvFocusMotion.current
    var name by remember { mutableStateOf("CloudDrive2") }
    var address by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // The browser is kept after connecting so that later folder loads and the final selection go
    // through the same connection that produced the pages.
    var browser by remember { mutableStateOf<DavFolderBrowser?>(null) }
    var page by remember { mutableStateOf<DavFolderPage?>(null) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Holds the directory whose load failed, because page still shows the previous folder. For
    // example, on /a a failed load of /a/b leaves page at /a and failedDirectory at /a/b, so retry
    // loads /a/b.
    var failedDirectory by remember { mutableStateOf<String?>(null) }
    // Holds the latest coroutine so that back, close and dispose can cancel it.
    var loadJob by remember { mutableStateOf<Job?>(null) }
    val nameFocus = remember { FocusRequester() }
    val addressFocus = remember { FocusRequester() }
    val usernameFocus = remember { FocusRequester() }
    val passwordFocus = remember { FocusRequester() }
    val connectFocus = remember { FocusRequester() }
    val chooseFocus = remember { FocusRequester() }

    fun loadDirectory(directory: String) {
        // While a load runs or the model is busy, the call is ignored rather than queued. It also
        // returns silently if there is no browser yet.
        if (loading || model.busy) return
        val activeBrowser = browser ?: return
        loading = true; error = ""; failedDirectory = null
        loadJob = scope.launch {
            try {
                // page is replaced only on success, so after a failure the previous listing stays
                // on screen next to the error.
                page = activeBrowser.browse(directory)
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so a cancelled load ends quietly instead of showing up
                // as an error message.
                throw cancelled
            } catch (failure: Exception) {
                error = failure.message ?: failure.toString()
                failedDirectory = directory
            } finally {
                // Runs on success, failure and cancel alike, so loading never stays stuck at true.
                loading = false
            }
        }
    }
    fun connect() {
        if (loading || model.busy) return
        loading = true; error = ""
        // Credentials are read once, so edits during the request do not leak into it.
        val sourceName = name
        val sourceAddress = address
        val sourceUser = username
        val sourcePassword = password
        loadJob = scope.launch {
            try {
                val connected = model.openDavBrowser(sourceName, sourceAddress, sourceUser, sourcePassword)
                // The browser is stored before the root is read. If that read fails, page stays
                // null, so the login form stays visible with the error and the next connect
                // replaces the browser.
                browser = connected
                page = connected.browse(connected.root)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                error = failure.message ?: failure.toString()
            } finally {
                loading = false
            }
        }
    }
    // Cancels any pending load before leaving, so its result is not written into a dialog that is
    // gone.
    fun requestClose() { loadJob?.cancel(); onClose() }
    // Back steps up one folder, then returns to the login form, and only then closes.
    val backToCredentials = fun() {
        // When the model is busy, back closes at once. While only loading, it just cancels the
        // load, and the finally block resets loading. loadDirectory returns Unit, so a parent that
        // exists never falls through to the reset. An assignment as the last statement makes the
        // reset block Unit too, so onClose runs only when no page is shown.
        if (model.busy) { loadJob?.cancel(); onClose() }
        else if (loading) loadJob?.cancel()
        else page?.parent?.let(::loadDirectory)
            ?: page?.let {
                browser = null; page = null; error = ""; failedDirectory = null
            } ?: onClose()
    }
    // Cancels the running load when the dialog leaves composition.
    DisposableEffect(Unit) { onDispose { loadJob?.cancel() } }

    SurfaceDialog(
        onDismiss = ::requestClose,
        panelWidth = 700.dp,
        panelTag = "source:panel",
        onDismissRequest = backToCredentials
    ) {
        // This local copy lets the null checks below smart-cast page inside lambdas.
        val currentPage = page
        val keyboard = LocalSoftwareKeyboardController.current
        val focusManager = LocalFocusManager.current
        // Keyed on the directory and loading, so it fires each time a load settles. After connect,
        // or after entering a folder, it hides the keyboard and moves focus to the
        // use-this-directory tile.
        LaunchedEffect(currentPage?.directory, loading) {
            if (currentPage != null && !loading) {
                keyboard?.hide()
                focusManager.clearFocus(force = true)
                chooseFocus.requestFocus()
            }
        }
        Column(
            Modifier.fillMaxWidth().weight(1f, fill = false).then(if (currentPage == null) Modifier.imePadding() else Modifier)
                .onPreviewKeyEvent { event ->
                    if (currentPage == null || event.type != KeyEventType.KeyDown || event.key != Key.Backspace) {
                        false
                    } else {
                        if (!loading && !model.busy) {
                            // Same step-up as back, except that at the root it resets to the login
                            // form instead of closing.
                            val parent = currentPage.parent
                            if (parent != null) loadDirectory(parent)
                            else { browser = null; page = null; error = ""; failedDirectory = null }
                        }
                        true
                    }
                }.then(if (currentPage == null) Modifier.verticalScroll(rememberScrollState()) else Modifier),
            verticalArrangement = Arrangement.spacedBy(13.dp)
        ) {
            SunnyText(
                if (currentPage == null) "添加 CloudDrive2" else "选择 CloudDrive2 路径",
                color = SunnyColors.text, fontSize = 26.sp, fontWeight = FontWeight.Bold
            )
            SunnyText(if (currentPage == null) "1 / 2 · 登录 WebDAV" else "2 / 2 · 选择要浏览的目录", color = SunnyColors.accent, fontSize = 13.sp)
            if (currentPage == null) {
                SunnyText(
                    "填写已开启的 WebDAV 服务地址，不是 CD2 管理页面。登录后选择网盘或本地挂载目录。",
                    color = SunnyColors.secondary, fontSize = 13.sp, lineHeight = 21.sp
                )
                Field(
                    "来源名称", name, { if (!loading && !model.busy) name = it }, focusRequester = nameFocus, autoFocus = true, nextFocus = addressFocus,
                    testTag = "source:name", singleLine = true
                )
                Field(
                    "服务地址（完整 http:// 或 https:// 地址）", address, { if (!loading && !model.busy) address = it },
                    focusRequester = addressFocus, previousFocus = nameFocus, nextFocus = usernameFocus, testTag = "source:address",
                    singleLine = true
                )
                Field(
                    "用户名", username, { if (!loading && !model.busy) username = it },
                    focusRequester = usernameFocus, previousFocus = addressFocus, nextFocus = passwordFocus,
                    testTag = "source:username", singleLine = true
                )
                Field(
                    "密码", password, { if (!loading && !model.busy) password = it }, isPassword = true,
                    focusRequester = passwordFocus, previousFocus = usernameFocus, nextFocus = connectFocus, actionLabel = "填写完成",
                    testTag = "source:password", singleLine = true
                )
                SunnyText(
                    "HTTP 仅适合可信网络；公网连接请使用有效 HTTPS 证书。",
                    color = SunnyColors.secondary, fontSize = 12.sp, lineHeight = 19.sp
                )
                if (error.isNotEmpty()) {
                    SunnyText(error, color = SunnyColors.accent, fontSize = 13.sp, modifier = Modifier.testTag("cd2:error"))
                }
                FocusTile(
                    onClick = { if (!loading && !model.busy) { keyboard?.hide(); focusManager.clearFocus(force = true); connect() } },
                    modifier = Modifier.focusRequester(connectFocus).focusProperties { up = passwordFocus },
                    id = "source:save"
                ) { focused ->
                    if (loading) ProgressIndicatorSpinner(28.dp) else SunnyText("保存并读取目录", color = if (focused) Color(0xFF08101F) else SunnyColors.text, fontWeight = FontWeight.Bold)
                }
            } else {
                SunnyText("可选择整个根目录，也可进入某个网盘或本地挂载。仅浏览文件，不修改云端内容。", color = SunnyColors.secondary, fontSize = 13.sp, lineHeight = 21.sp)
                // Clip keeps a long path on its line without an ellipsis.
                SunnyText(currentPage.displayPath, color = SunnyColors.text, fontSize = 16.sp, modifier = Modifier.testTag("cd2:path"), overflow = TextOverflow.Clip)
                FocusTile(
                    onClick = {
                        if (!loading && !model.busy) {
                            // addDavSelection receives onConnected as its callback. If it returns
                            // a Job, that Job is kept in loadJob so closing the dialog cancels it
                            // too.
                            browser?.let { activeBrowser ->
                                model.addDavSelection(activeBrowser.selection(currentPage), onConnected)?.let { loadJob = it }
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().focusRequester(chooseFocus),
                    id = "cd2:choose"
                ) { focused ->
                    if (model.busy) ProgressIndicatorSpinner(26.dp) else SunnyText("使用此目录", color = if (focused) Color(0xFF08101F) else SunnyColors.text, fontWeight = FontWeight.Bold)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // Shown only when the page has a parent. loadDirectory still applies its own
                    // loading and busy guard.
                    if (currentPage.parent != null) {
                        Action("上一级", "cd2:up", icon = "back", highlighted = true) {
                            loadDirectory(currentPage.parent)
                        }
                    }
                    // Clears the browser, page and error state, which brings back the login form
                    // with the fields still filled in.
                    Action("更改登录信息", "cd2:credentials", icon = "settings", highlighted = true) { if (!loading && !model.busy) { browser = null; page = null; error = ""; failedDirectory = null } }
                }
                // Shown under the existing listing, because the old page stays visible until the
                // new one arrives.
                if (loading) SunnyText("正在读取目录…", color = SunnyColors.secondary, fontSize = 13.sp, modifier = Modifier.testTag("cd2:loading"))
                if (error.isNotEmpty()) {
                    SunnyText(error, color = SunnyColors.accent, fontSize = 13.sp, modifier = Modifier.testTag("cd2:error"))
                    Action("重试读取", "cd2:retry", icon = "restart", highlighted = true) {
                        // Falls back to the current directory when no failure was recorded.
                        loadDirectory(failedDirectory ?: currentPage.directory)
                    }
                }
                // Hidden while loading, so an empty previous folder does not flash the hint during
                // navigation.
                if (!loading && currentPage.folders.isEmpty()) {
                    SunnyText("此目录没有子文件夹，可直接使用此目录。", color = SunnyColors.secondary, fontSize = 13.sp, modifier = Modifier.testTag("cd2:empty"))
                }
                // With fill = false, the list takes only the height it needs, up to what remains
                // in the column.
                LazyColumn(Modifier.fillMaxWidth().weight(1f, fill = false).testTag("cd2:folders"), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Items are keyed by folder.key, so list identity follows the folders across
                    // reloads. A click on a folder loads its path through the guarded
                    // loadDirectory.
                    itemsIndexed(currentPage.folders, key = { _, folder -> folder.key }) { index, _ ->
                        CloudFolderItem(currentPage.folders) { folder ->
                            loadDirectory(folder.path)
                        }.invoke(this, index)
                    }
                }
            }
        }
    }
}

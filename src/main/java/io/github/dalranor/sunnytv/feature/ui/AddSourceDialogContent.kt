/*
 * Builds the body of a dialog that adds or edits a media source. The heading, help text and field
 * labels are chosen from whether an existing source is passed, the source kind and the green and
 * jellyfin flags. Entered text lives in MutableState objects owned by the caller, and the fields
 * hand D-pad focus along the supplied FocusRequesters from name to address, user, password and
 * save. When showSetup is true, a focusable setup guide comes first and takes focus. The save tile
 * calls updateSource for an existing source or addSource for a new one, passing onConnected
 * through.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.core.model.EmbyProfile
import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.core.model.SourceKind
import io.github.dalranor.sunnytv.core.model.SourcePasswordEdit
import io.github.dalranor.sunnytv.feature.AppModel

@Composable
internal fun ColumnScope.AddSourceDialogContent(
    model: AppModel,
    source: SourceConfig?,
    kind: SourceKind,
    green: Boolean,
    jellyfin: Boolean,
    firstConnection: Boolean,
    profile: EmbyProfile,
    nameState: MutableState<String>,
    baseState: MutableState<String>,
    userState: MutableState<String>,
    passwordEditState: MutableState<SourcePasswordEdit>,
    inputMotion: TvFocusMotion,
    showSetup: Boolean,
    nameFocus: FocusRequester,
    baseFocus: FocusRequester,
    userFocus: FocusRequester,
    passwordFocus: FocusRequester,
    saveFocus: FocusRequester,
    guideFocus: FocusRequester,
    onConnected: () -> Unit
) {
    // The recorder is remembered per inputMotion, so a new one is built only when that object
    // changes. Because it is installed with onPreviewKeyEvent, it sees key events before the child
    // fields do.
    val dialogContentKeyHandler = remember(inputMotion) { MotionKeyRecorder(inputMotion) }
    // weight(1f, fill = false) limits the column to the space left in the parent column without
    // stretching it. verticalScroll lets longer content scroll, and imePadding adds the keyboard
    // inset.
    Column(
        modifier = Modifier
            .onPreviewKeyEvent(dialogContentKeyHandler)
            .fillMaxWidth()
            .weight(1f, fill = false)
            .imePadding()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(13.dp),
    ) {
        // The effect is keyed on showSetup, so it runs again whenever the flag changes. It
        // requests focus only when the guide is shown; otherwise the name field's autoFocus
        // (!showSetup) takes over.
        LaunchedEffect(showSetup) { if (showSetup) guideFocus.requestFocus() }
        // Branch order decides the heading. Editing wins first, then green, jellyfin and FNOS.
        // firstConnection is checked only after those, so a first Emby or CloudDrive2 connection
        // gets the generic heading. If green and jellyfin are both true, green is used.
        val heading = when {
            source != null -> "编辑" + when { green -> "绿联云"; jellyfin -> " Jellyfin 服务"; kind == SourceKind.FNOS -> "飞牛影视"; kind == SourceKind.EMBY -> " Emby 服务"; else -> " CloudDrive2" }
            green -> "添加绿联云"
            jellyfin -> "添加 Jellyfin 服务"
            kind == SourceKind.FNOS -> "添加飞牛影视"
            firstConnection -> "连接你的媒体库"
            kind == SourceKind.EMBY -> "添加 Emby 服务"
            else -> "添加 CloudDrive2"
        }
        SunnyText(heading, color = SunnyColors.text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        if (source != null) {
            // The source-type label appears only when editing an existing source.
            SunnyText("来源类型：${sourceBrandName(source)}", Modifier.testTag("source:type-label"), color = SunnyColors.secondary, fontSize = 13.sp)
        }
        if (showSetup) {
            SunnyText("连接前，先在绿联云 NAS 上开启服务", Modifier.testTag("ugreen:setup-title"), color = SunnyColors.accent, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // The steps text is made focusable so a D-pad user can land on it. Its down move goes
            // straight to the name field, which matches that field's previousFocus.
            SunnyText(
                "1. 打开绿联云的「影视中心」。\n2. 进入「设置 → 服务管理 → 媒体服务器」，打开媒体库服务。\n3. 设置媒体库专用账号和密码，再填入下方。这里使用的是第三方连接账号，与 NAS 管理员登录分开。",
                Modifier.testTag("ugreen:setup-steps").focusRequester(guideFocus).focusProperties { down = nameFocus }.focusable(), color = SunnyColors.text, fontSize = 13.sp, lineHeight = 21.sp
            )
            SunnyText("如果没有「媒体服务器」，先更新 NAS 固件和影视中心，并确认当前版本已开放此功能。", color = SunnyColors.secondary, fontSize = 12.sp, lineHeight = 19.sp)
            SunnyText("服务地址：使用页面显示的地址和端口（常见为 9443）；远程反代请填 HTTPS 域名及外部端口。SunnyTV 会自动补齐 /emby/，不要填写 NAS 桌面网页地址。", Modifier.testTag("ugreen:address-help"), color = SunnyColors.secondary, fontSize = 12.sp, lineHeight = 19.sp)
        } else SunnyText(
            when (kind) {
                SourceKind.FNOS -> "填写飞牛影视的服务地址，例如 http://NAS:5666；使用已授权媒体库的影视独立账号（不是 NAS 系统账号）。"
                SourceKind.EMBY -> if (green) "使用绿联云的媒体库专用账号；服务地址需包含媒体服务器端口。" else "使用普通用户登录；保留反向代理路径前缀。"
                else -> "填写已开启的 WebDAV 服务地址，不是 CD2 管理页面。"
            }, color = SunnyColors.secondary, fontSize = 13.sp
        )
        // previousFocus points back to the guide only while the guide is shown; otherwise the name
        // field has no upward target.
        Field("来源名称", nameState.value, { nameState.value = it }, testTag = "source:name", autoFocus = !showSetup, singleLine = true, focusRequester = nameFocus, nextFocus = baseFocus, previousFocus = if (showSetup) guideFocus else null)
        Field(if (green) "媒体服务器地址（https://内网IP:9443 或域名:端口）" else "服务地址（完整 http:// 或 https:// 地址）", baseState.value, { baseState.value = it }, testTag = "source:address", singleLine = true, focusRequester = baseFocus, nextFocus = userFocus, previousFocus = nameFocus)
        Field(if (green) "媒体库专用账号" else "用户名", userState.value, { userState.value = it }, testTag = "source:username", singleLine = true, focusRequester = userFocus, nextFocus = passwordFocus, previousFocus = baseFocus)
        // The field shows displayValue, and each keystroke replaces the state with changed(it)
        // instead of storing raw text. The reveal toggle is offered only when adding a new source.
        Field(if (green) "媒体库密码" else "密码", passwordEditState.value.displayValue, { passwordEditState.value = passwordEditState.value.changed(it) }, testTag = "source:password", isPassword = true, focusRequester = passwordFocus, nextFocus = saveFocus, previousFocus = userFocus, actionLabel = "填写完成", singleLine = true, allowReveal = source == null)
        if (source != null) {
            // This help text appears only when editing, where the password field starts from a
            // saved value.
            SunnyText("黑点代表已保存的登录信息；保持不变继续使用，删除黑点可改为空密码，或输入新密码。修改地址或账号时需重新填写密码。", Modifier.testTag("source:password-help"), color = SunnyColors.secondary, fontSize = 12.sp, lineHeight = 19.sp)
        }
        // The TLS hint switches on green alone.
        SunnyText(
            if (green) {
                "支持 HTTPS 内网 IP 或域名及媒体服务器端口。绿联云连接不校验证书，请自行确认地址与证书安全。"
            } else {
                "HTTP 仅适合可信网络；公网连接请使用有效 HTTPS 证书。"
            }, Modifier.testTag("source:tls-help"), color = SunnyColors.secondary, fontSize = 12.sp, lineHeight = 19.sp
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // The save tile's up move is tied to the password field, closing the focus chain that
            // the fields' nextFocus opened.
            FocusTile(
                "source:save",
                Modifier.focusRequester(saveFocus).focusProperties { up = passwordFocus },
                onClick = {
                    // Presses are ignored while a connection attempt is still running.
                    if (!model.busy) {
                        // When editing, passwordEditState.value.replacement is passed to
                        // updateSource unchanged, even if it is null.
                        if (source != null) {
                            model.updateSource(
                                source.id,
                                nameState.value,
                                baseState.value,
                                userState.value,
                                passwordEditState.value.replacement,
                                onConnected
                            )
                        } else {
                            // When adding, a null replacement becomes an empty string before
                            // addSource is called. The profile is passed only on this path.
                            model.addSource(
                                kind,
                                nameState.value,
                                baseState.value,
                                userState.value,
                                passwordEditState.value.replacement ?: "",
                                onConnected,
                                profile
                            )
                        }
                    }
                }
            ) { _ ->
                SunnyText(if (model.busy) "正在连接…" else "保存")
            }
        }
    }
}

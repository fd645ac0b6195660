/*
 * Builds the About panel: a brand heading with a one-line tagline, a wrapping row of focusable
 * links with the version label, and a dialog that describes MediaIndex. Each link that leaves the
 * app goes through openAboutLink. That function passes the URL to the platform UriHandler, and if
 * opening throws, it posts the URL through the AppModel message so the user can open it by hand.
 * Whether the dialog is open is a remembered boolean kept inside AboutProjectLinks. ProjectHeading
 * and AboutLink are shared pieces, and ProjectHeading sizes itself from LocalCompact.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.R
import io.github.dalranor.sunnytv.feature.AppModel

/**
 * The components-and-licenses link also has this version in its URL path, so the two strings must
 * change together.
 */
fun appVersionLabel(): String = "1.2.6"

/** 「关于」面板品牌区（品牌 + 一句话定位）。 */
@Composable
fun SunnyAbout() {
    val m = LocalAppModel.current
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Uses ic_sun_brand when the dark theme setting is on and ic_sun_brand_light when it is
        // off.
        ProjectHeading(
            "SunnyTV",
            if (m.settings.darkTheme) R.drawable.ic_sun_brand else R.drawable.ic_sun_brand_light,
        )
        SunnyText(
            "原生影音客户端，连接自己的媒体库。",
            color = SunnyColors.secondary,
            fontSize = 14.sp,
            lineHeight = 22.sp,
        )
    }
}

/**
 * 关于页外链：项目主页 / 组件许可（打开外部浏览器），MediaIndex 介绍以对话框展示。
 */
@Composable
fun AboutProjectLinks() {
    val m = LocalAppModel.current
    val uriHandler = LocalUriHandler.current
    // remember keeps the flag only while this composable stays in composition, so leaving the
    // panel resets the dialog to closed.
    var mediaIndexOpen by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // FlowRow moves links onto a new line when the width runs out, with 4dp between lines and
        // 10dp between links.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            AboutLink("about:sunnytv", "项目主页 ↗") {
                openAboutLink(uriHandler, m, "https://github.com/sunnytv-dev/SunnyTV-releases/releases/latest")
            }
            AboutLink("about:ffmpeg", "组件与许可 ↗") {
                openAboutLink(uriHandler, m, "https://github.com/sunnytv-dev/SunnyTV-releases/tree/main/source/v1.2.6")
            }
            // Unlike the two links above, this one opens no URL; it only sets the flag that shows
            // the dialog below.
            AboutLink("about:mediaindex", "MediaIndex ›") { mediaIndexOpen = true }
        }
        SunnyText(
            appVersionLabel(),
            Modifier.testTag("about:build"),
            color = SunnyColors.secondary,
            fontSize = 12.sp,
            selectable = false,
        )
    }
    // The dialog is emitted outside the Column, so it takes no space in the link layout.
    if (mediaIndexOpen) {
        SurfaceDialog(
            onDismiss = { mediaIndexOpen = false },
            panelWidth = 620.dp,
            panelTag = "about:mediaindex-dialog",
        ) {
            // weight with fill = false lets the text use only the height left above the close
            // action and scroll inside it, while keeping its natural height when it fits.
            Column(
                Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Passing a callback makes the repository link reuse this composable's uriHandler
                // and model, so a failure message goes to the same AppModel.
                MediaIndexAbout {
                    openAboutLink(
                        uriHandler,
                        m,
                        "https://github.com/sunnytv-dev/media-index-deploy",
                    )
                }
            }
            Action(
                "关闭",
                "about:mediaindex-close",
                danger = false,
                onClick = { mediaIndexOpen = false },
            )
        }
    }
}

private fun openAboutLink(
    uriHandler: UriHandler,
    model: AppModel,
    url: String,
) {
    // runCatching catches any exception from openUri, for example when nothing can handle the
    // link, and shows a message with the URL instead of letting the exception propagate.
    runCatching { uriHandler.openUri(url) }.onFailure {
        model.setMessage("请在浏览器访问 $url")
    }
}

@Composable
private fun AboutLink(tag: String, label: String, onClick: () -> Unit) {
    // selected and active are fixed to false and showFocus to true, and the 44dp minimum height
    // gives every link the same minimum size.
    FocusTile(
        tag,
        modifier = Modifier.heightIn(min = 44.dp),
        selected = false,
        active = false,
        showFocus = true,
        onClick = onClick,
    ) {
        SunnyText(
            label,
            Modifier.padding(horizontal = 12.dp, vertical = 12.dp),
            color = SunnyColors.secondary,
            fontSize = 13.sp,
        )
    }
}

/**
 * Shows the MediaIndex heading, slogan, description and a repository link. If onOpen is null, the
 * link opens the deploy repository itself through openAboutLink. If a callback is given, it fully
 * replaces that behaviour.
 */
@Composable
fun MediaIndexAbout(
    onOpen: (() -> Unit)? = null,
) {
    val model = LocalAppModel.current
    val uriHandler = LocalUriHandler.current
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
        // A null icon makes ProjectHeading draw only the title.
        ProjectHeading("MediaIndex", null)
        SunnyText(
            "把媒体整理妥当，让播放触手可及。",
            color = SunnyColors.text,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
        )
        SunnyText(
            "MediaIndex 是作者维护的自托管媒体整理项目，连接网盘资源与自己的媒体库。它支持媒体发现、网盘转存、STRM 生成和 Emby 同步，让分散的影片以海报和剧集的方式呈现。\n\n" +
                "配合 SunnyTV，可通过 MediaIndex 提供的播放入口观看原画，并选择 115 已生成的 4K / 1080P 清晰度，无需 NAS 重新编码。可选清晰度取决于网盘文件和播放入口支持；普通 STRM 仍可按原地址播放。",
            color = SunnyColors.secondary,
            fontSize = 14.sp,
            lineHeight = 24.sp,
        )
        AboutLink("about:mediaindex:github", "部署与支持仓库 ↗") {
            if (onOpen != null) {
                onOpen()
            } else {
                openAboutLink(
                    uriHandler,
                    model,
                    "https://github.com/sunnytv-dev/media-index-deploy",
                )
            }
        }
    }
}

/**
 * Compact mode uses 10dp spacing, a 38dp icon and a 25sp title; otherwise it uses 14dp, 48dp and
 * 32sp.
 */
@Composable
private fun ProjectHeading(title: String, iconRes: Int?) {
    val compact = LocalCompact.current
    Row(
        horizontalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no icon the Image is never emitted, and spacedBy adds space only between children
        // that are present, so the title starts flush.
        iconRes?.let {
            Image(
                painterResource(it),
                "$title 项目标志",
                Modifier.size(if (compact) 38.dp else 48.dp),
            )
        }
        SunnyText(
            title,
            color = SunnyColors.text,
            fontSize = if (compact) 25.sp else 32.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * The invoke operator lets callers write AboutProjects(scope) like a composable call, which simply
 * renders AboutProjectLinks.
 */
internal object AboutProjects {
@Composable
    operator fun invoke(item: LazyItemScope) {
        AboutProjectLinks()
    }
}

/*
 * Two screens for CloudDrive2 sources. CloudScreen lists the CLOUDDRIVE sources and navigates to a
 * Route.Folder for the chosen one. FolderScreen resolves that route's source, lists its path once
 * into model.pages under the route's key, and reads loading and error state from the model's maps
 * under the same key. Folder rows push further Route.Folder entries, file rows call onPlay, and
 * the first row turns the shown folder into a source and returns to the cloud page.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.MediaPage
import io.github.dalranor.sunnytv.core.model.SourceKind
import io.github.dalranor.sunnytv.core.network.safeError
import io.github.dalranor.sunnytv.feature.Route
import io.github.dalranor.sunnytv.feature.key
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The cloud page: each CloudDrive2 source (a folder chosen on a WebDAV server) opens as its folder
 * page, and AddCloudDriveDialog adds another.
 */
@Composable
fun CloudScreen() {
    val model = LocalAppModel.current
    // Only CLOUDDRIVE sources are listed; the filter runs again on every composition.
    val sources = model.sources.filter { it.kind == SourceKind.CLOUDDRIVE }
    var adding by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().testTag("cloud:page").padding(horizontal = pageSidePadding).padding(top = pageTopPadding),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            SunnyText("云盘", color = SunnyColors.text, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Action("添加 CloudDrive2", "cloud:add", icon = "plus") { adding = true }
        }
        if (sources.isEmpty()) {
            SunnyText("尚未添加 CloudDrive2。登录 WebDAV 后选择要浏览的目录。", color = SunnyColors.secondary, fontSize = 14.sp)
        }
        LazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Rows are keyed by source id. A click opens the source's root folder, with its
            // baseUrl as the path and its name as the title.
            items(sources, key = { it.id }) { source ->
                FocusTile(
                    "cloud:source:${source.id}",
                    Modifier.fillMaxWidth(),
                    onClick = { model.navigate(Route.Folder(source.id, source.baseUrl, source.name)) },
                ) { _ ->
                    Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        SourceBrandIcon(source)
                        SunnyText(source.name, Modifier.weight(1f), SunnyColors.text, 15.sp, localize = false)
                        LineIcon("arrow", SunnyColors.secondary)
                    }
                }
            }
        }
    }
    // Closing and a successful connection both just hide the dialog; a new source appears through
    // model.sources.
    if (adding) AddCloudDriveDialog(onClose = { adding = false }, onConnected = { adding = false })
}

/**
 * One folder of a CloudDrive2 source, listed under the route's key: subfolders open as folder pages,
 * files play, and the folder itself can be added as a source of its own.
 */
@Composable
fun FolderScreen(route: Route.Folder, onPlay: (MediaEntry, Boolean) -> Unit) {
    val model = LocalAppModel.current
    // If the route's source no longer exists, the screen draws nothing.
    val source = model.sources.firstOrNull { it.id == route.sourceId } ?: return
    val pageKey = key(route)
    val scope = rememberCoroutineScope()
    // Reruns only when the page key changes, and lists the folder only when no page is cached
    // under that key, so returning to a folder reuses its listing.
    LaunchedEffect(pageKey) {
        if (model.pages[pageKey] == null) {
            model.launchLoad(pageKey) {
                val entries = model.app.dav(source).list(route.path)
                // The whole listing is stored as one page whose total is its own size.
                model.pages[pageKey] = MediaPage(entries, entries.size)
            }
        }
    }
    val entries = model.pages[pageKey]?.items.orEmpty()
    // Folders come before files, each sorted by title in String order, where uppercase letters
    // sort before lowercase: A, a, b.
    val folders = entries.filter { it.isFolder }.sortedBy { it.title }
    val files = entries.filterNot { it.isFolder }.sortedBy { it.title }
    Column(
        Modifier.fillMaxSize().testTag("cloud:folder").padding(horizontal = pageSidePadding).padding(top = pageTopPadding),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        SunnyText(route.title, color = SunnyColors.text, fontSize = 28.sp, fontWeight = FontWeight.Bold, localize = false)
        model.errors[pageKey]?.let { SunnyText(it, color = SunnyColors.warning, fontSize = 14.sp) }
        // The reading hint shows only while loading with nothing listed, so a reload keeps showing
        // the cached entries.
        if (model.loading[pageKey] == true && entries.isEmpty()) {
            SunnyText("正在读取目录…", color = SunnyColors.secondary, fontSize = 14.sp)
        }
        LazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item(key = "use") {
                // The folder becomes a source through the same selection the add dialog makes.
                FocusTile("cloud:use", Modifier.fillMaxWidth(), onClick = {
                    if (!model.busy) scope.launch {
                        try {
                            // Opens the source's server with its stored credentials, browses to
                            // this folder's path and adds that selection; on success it returns to
                            // the cloud page as single top.
                            val browser = model.openDavBrowser(route.title, source.baseUrl, source.username, source.secret)
                            model.addDavSelection(browser.selection(browser.browse(route.path))) { model.navigate(Route.Cloud, singleTop = true) }
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (failure: Exception) {
                            // Other failures appear as the model message, passed through
                            // safeError.
                            model.message = safeError(failure)
                        }
                    }
                }) { UseFolderLabel(model)(this, it) }
            }
            // Each subfolder opens a new folder route with its own path, and so gets its own page
            // key and cache slot.
            itemsIndexed(folders, key = { _, folder -> folder.key }) { index, _ ->
                CloudFolderItem(folders) { folder ->
                    model.navigate(Route.Folder(source.id, folder.path, folder.title))
                }.invoke(this, index)
            }
            items(files, key = { it.key }) { file ->
                FocusTile("cloud:file:${file.id}", Modifier.fillMaxWidth(), onClick = { onPlay(file, false) }) { focused ->
                    Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The play icon takes the accent colour while the tile is focused.
                        LineIcon("play", if (focused) SunnyColors.accent else SunnyColors.secondary)
                        SunnyText(file.title, Modifier.weight(1f), SunnyColors.text, 15.sp, localize = false)
                    }
                }
            }
        }
    }
}

package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ChoiceDialog(
    title: String, choices: List<Pair<String, String>>, selected: String, onDismiss: () -> Unit,
    columns: Int = 1, description: String = "", onChoose: (String) -> Unit,
) {
    val model = LocalAppModel.current; val key = LocalPageKey.current
    // Read once on first composition, before the dialog's own tiles can record focus under the
    // same key; when nothing was stored, nothing is restored on close.
    val previous = remember { model.focusMemory[key] }
    // Choice panels navigate vertically; horizontal focus motion is switched off while open.
    val motion = LocalTvFocusMotion.current
    LaunchedEffect(Unit) { motion.horizontal = false }
    // Restore the page's remembered focus when the dialog closes.
    DisposableEffect(Unit) {
        onDispose { previous?.let { model.focusMemory[key] = it } }
    }
    // Option labels that come from the media itself are shown as-is; for audio and
    // subtitle tracks only the "default" and "none" entries are localized. 界面语言's languages
    // keep their own names.
    fun localizeOption(dialogTitle: String, value: String): Boolean =
        !value.startsWith("file:") &&
            dialogTitle !in setOf(
                "\u9009\u62e9 TV \u89c6\u9891\u6e90",
                "\u9009\u62e9\u8981\u663e\u793a\u7684\u5a92\u4f53\u6765\u6e90",
                "\u64ad\u653e\u7248\u672c",
                "界面语言",
            ) &&
            (dialogTitle !in setOf("\u97f3\u9891", "\u6b64\u5a92\u4f53\u7684\u5b9e\u9645\u5b57\u5e55") ||
                value in setOf("default", "none"))
    // Decided from the requested column count, before the compact cap below, so columns = 3 still
    // gets the wide grid panel when compact limits it to two columns.
    val spread = columns > 1
    val selectedIndex = choices.indexOfFirst { it.first == selected }
    // An unmatched selection gives -1 from indexOfFirst, so the list starts at the top. The index
    // is only used when the state is first created.
    val listState = rememberLazyListState(selectedIndex.coerceAtLeast(0))
    SurfaceDialog(onDismiss, if (spread) 640.dp else 460.dp, panelTag = "choice:panel") {
        SunnyText(title, color = SunnyColors.text, fontSize = 21.sp, fontWeight = FontWeight.SemiBold)
        if (description.isNotBlank())
            SunnyText(description, color = SunnyColors.secondary, fontSize = 12.sp, lineHeight = 18.sp)
        // Compact layouts cap the grid at two columns.
        val columns = if (LocalCompact.current) minOf(columns, 2) else columns
        if (spread) {
            Column(
                Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // chunked needs a positive size, so columns must be at least 1. For example, five
                // choices in two columns make rows of 2, 2 and 1.
                choices.chunked(columns).forEach { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { (value, rawLabel) ->
                        val dedupKey = "dialog:$title:$value"
                        // Default focus lands on the selected option, or on the first one
                        // when the selection is not among the choices.
                            val isDefault = value == selected ||
                                (choices.none { it.first == selected } && value == choices.firstOrNull()?.first)
                            FocusTile(dedupKey, Modifier.weight(1f), value == selected, autoFocus = isDefault,
                                shape = sunnyShape(16.dp),
                                         onClick = { onChoose(value) }) { _ ->
                                ChoiceLabel(rawLabel, value == selected, compact = true,
                                    localize = localizeOption(title, value)) } }
                        // Pad a short last row with empty cells so the tiles keep equal widths.
                        repeat(columns - row.size) {
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        } else LazyColumn(Modifier.weight(1f, fill = false), state = listState,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Lazy so that long lists only compose the visible rows.
            items(choices, key = { it.first }) { (value, rawLabel) ->
                val dedupKey = "dialog:$title:$value"
                // Exactly one tile claims default focus when the selection is present. With no
                // choices, no tile is shown and none does.
                val isDefault = value == selected ||
                    (choices.none { it.first == selected } && value == choices.firstOrNull()?.first)
                FocusTile(dedupKey, Modifier.fillMaxWidth(), value == selected, autoFocus = isDefault,
                    shape = sunnyShape(16.dp),
                                     onClick = { onChoose(value) }) { _ -> ChoiceLabel(rawLabel, value == selected, localize = localizeOption(title, value)) }
            }
        }
    }
}

/** Label row of a choice tile: the text plus a trailing check mark when selected.
 *  `compact` pins the row to a fixed height that grows with the font scale;
 *  otherwise the row only keeps a 48dp minimum height. */
@Composable
private fun ChoiceLabel(label: String, isSelected: Boolean, compact: Boolean = false,
                localize: Boolean = true) {
    val scale = LocalDensity.current.fontScale
    Row(
        Modifier.fillMaxWidth().then(
            if (compact) Modifier.height(maxOf(56f, scale * 36f + 16f).dp)
            else Modifier.heightIn(min = 48.dp),
        ).padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SunnyText(
            label, Modifier.weight(1f), color = SunnyColors.text, fontSize = if (compact) 13.sp else 15.sp,
            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
            lineHeight = 18.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
            localize = localize,
        )
        // The slot keeps its 18dp even when unselected, so the label width does not change as the
        // selection moves.
        Box(
            Modifier.size(18.dp),
        ) {
            if (isSelected) {
                LineIcon("check", color = SunnyColors.text, modifier = Modifier.fillMaxSize())
            }
        }
    }
}

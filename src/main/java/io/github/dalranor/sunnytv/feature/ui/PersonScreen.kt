/*
 * Builds a person page as one lazy vertical grid: full-width rows for a back action, the portrait
 * with name and biography, an optional load error, and a section title, then one card per work,
 * then optional load-more, empty and error rows. All data is read from the shared app model under
 * keys built from the initial entry's key. Every focus target registers with a grid focus
 * navigator under a running index, and up/down links are worked out by index arithmetic. That
 * arithmetic depends on the order in which the rows are emitted.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.feature.Route

@Composable
fun PersonScreen(initial: MediaEntry) {
    val model = LocalAppModel.current
    // Shows the entry that was passed in until loaded details for the same key exist in the model.
    val person = model.details[initial.key] ?: initial
    val works = model.personWorks[initial.key]
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val gridMinCell = if (LocalCompact.current) 130.dp else 150.dp
        val padding = pageSidePadding
        val usableWidth = maxWidth - padding * 2
        val gap = 18.dp
        // The count of n cells fits when n*cell + (n-1)*gap <= width, so n =
        // floor((width+gap)/(cell+gap)). For example, 700dp usable width with 150dp cells gives
        // 718/168 = 4.27, which is 4 columns. The result is at least 1, so the row math below
        // never divides by zero.
        val columns = ((usableWidth + gap) / (gridMinCell + gap)).toInt().coerceAtLeast(1)
        val gridState = rememberLazyGridState()
        val focusNavigator = rememberGridFocusNavigator(gridState)
        val worksItems = works?.items.orEmpty()
        val backIndex = 0
        /* 作品卡片的焦点序号排在返回、人物信息、（错误提示）和标题之后 */
        val worksBaseIndex = if (model.errors["person:${initial.key}"] == null) 3 else 4
        // Same condition as the load-more row, so a card's down link only points at that index
        // when the row exists.
        val hasMore = works != null && worksItems.size < works.total
        LazyVerticalGrid(
            columns = GridCells.Adaptive(gridMinCell),
            state = gridState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = padding, top = 18.dp, end = padding, bottom = 32.dp),
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalArrangement = Arrangement.spacedBy(gap),
        ) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                // Down leads to the first card only when there are works; with no cards the back
                // action has no down target.
                Action("返回", "person-back", highlighted = true, icon = "back", onClick = model::back, modifier = Modifier
                    .gridFocusTarget(focusNavigator, backIndex, up = null, down = if (worksItems.isNotEmpty()) worksBaseIndex else null))
            }
            item(span = { GridItemSpan(maxLineSpan) }) {
                Row(horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.Top) {
                    ArtworkView(item = person, artwork = person.primary, modifier = Modifier.width(if (LocalCompact.current) 100.dp else 170.dp).aspectRatio(2f / 3f).clip(sunnyShape(16.dp)), requestWidth = 400)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        SunnyText(person.title, color = SunnyColors.text, fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 34.sp, placeholder = false)
                        val introText = when {
                            person.overview.isNotBlank() -> person.overview
                            // Only an explicit true counts as loading; a missing flag falls
                            // through to the no-introduction text.
                            model.loading["person:${initial.key}"] == true -> "正在读取人物介绍…"
                            else -> "Emby 暂无此人物的介绍"
                        }
                        val introHasNoContent = person.overview.isBlank()
                        SunnyText(introText, color = SunnyColors.secondary, fontSize = 14.sp, lineHeight = 23.sp, placeholder = introHasNoContent)
                    }
                }
            }
            model.errors["person:${initial.key}"]?.let { error -> item(span = { GridItemSpan(maxLineSpan) }) { EmptyState("人物介绍读取失败", error, "重试") { model.loadPerson(initial) } } }
            item(span = { GridItemSpan(maxLineSpan) }) {
                SectionTitle("参演作品", works?.let { "${it.total} 部" }.orEmpty())
            }
            itemsIndexed(worksItems, key = { _, entry -> entry.key }) { i, entry ->
                /* 下方没有同列卡片时，跳到最后一张卡片；已在最后一行时跳到“加载更多” */
                val currentRow = i / columns
                val lastRow = worksItems.lastIndex / columns

                // With 4 columns and 10 cards: card 5 goes down to card 9. Card 6 has nothing
                // below it, but row 1 is above the last row, so it goes to the last card, 9. Cards
                // 8 and 9 on the last row go to the load-more index (base+10) if more works exist,
                // otherwise nowhere.
                val nextIndex = when {
                    i + columns < worksItems.size ->
                        worksBaseIndex + i + columns

                    currentRow < lastRow ->
                        worksBaseIndex + worksItems.lastIndex

                    !hasMore -> null

                    else ->
                        worksBaseIndex + worksItems.size
                }

                PosterWallCard(
                    entry,
                    "Poster",
                    modifier = Modifier.gridFocusTarget(
                        navigator = focusNavigator,
                        index = worksBaseIndex + i,
                        up = if (i >= columns) {
                            worksBaseIndex + i - columns
                        } else {
                            backIndex
                        },
                        down = nextIndex,
                    ),
                    onClick = { model.navigate(Route.Detail(entry)) }
                )
            }
            // Its index, base plus the loaded count, is the same one the last-row cards use as
            // their down target. Pressing it asks the model to append the next page rather than
            // replace the list.
            if (works != null && works.items.size < works.total) item(span = { GridItemSpan(maxLineSpan) }) { Action("加载更多作品 · ${works.items.size}/${works.total}", onClick = { model.loadPersonWorks(initial, append = true) }, modifier = Modifier.gridFocusTarget(focusNavigator, worksBaseIndex + worksItems.size, up = worksBaseIndex + worksItems.lastIndex, down = null)) }
            // Shown only after works have loaded and the list is empty, as distinct from works not
            // being loaded yet (null).
            works?.takeIf { it.items.isEmpty() }?.let { item(span = { GridItemSpan(maxLineSpan) }) { val appModel = LocalAppModel.current; EmptyState("暂无参演作品", "这个人物在 Emby 媒体库中还没有可展示的影视作品。", "返回") { appModel.back() } } }
            // Retry reloads the works without append, starting the list over.
            model.errors["person-works:${initial.key}"]?.let { error -> item(span = { GridItemSpan(maxLineSpan) }) { EmptyState("作品读取失败", error, "重试") { model.loadPersonWorks(initial) } } }
        }
    }
}

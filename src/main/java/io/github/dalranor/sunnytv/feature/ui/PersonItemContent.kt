/*
 * Draws one person from a list as a circular, focusable tile with name and role text under it. The
 * class holds the people list, the parent entry, a focus requester and the model. Compose calls
 * invoke once per lazy-list item with that item's index.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.MediaPerson
import io.github.dalranor.sunnytv.feature.AppModel

internal class PersonItemContent(
    private val items: List<MediaPerson>,
    private val item: MediaEntry,
    private val peopleEntryFocus: FocusRequester,
    private val model: AppModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
    // The index must lie inside items, or the lookup throws. A blank person id falls back to
    // "person:" plus the name.
    val person = items[index]
                    // 人物包装成 Person 条目，走通用的圆形 FocusTile。
                    val personEntry = MediaEntry(id = person.id.ifBlank { "person:${person.name}" }, sourceId = item.sourceId, title = person.name, itemType = "Person", primary = person.primary)
                    // Adding the index keeps keys distinct when two people share an entry key, for
                    // example ":0" and ":3".
                    val personTileKey = "person:" + personEntry.key + ":" + index
                    Column(Modifier.width(104.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        // The action is kept across recompositions and is rebuilt only when model
                        // or personEntry changes.
                        val pAction = remember(model, personEntry) { FocusTileAction(model, personEntry) }
                        // Only the first tile (index 0) takes peopleEntryFocus, so requesting that
                        // focus lands on the start of the row.
                        FocusTile(key = personTileKey, modifier = Modifier.size(88.dp).then(if (index == 0) Modifier.focusRequester(peopleEntryFocus) else Modifier), shape = CircleShape, round = true, action = pAction, entry = personEntry, badge = { FocusTileContent(entry = personEntry, person = person) })
                        // One ellipsized line keeps each column the same height within its 104dp
                        // width.
                        SunnyText(person.name, Modifier.padding(top = 9.dp), SunnyColors.text, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        SunnyText(person.role, color = SunnyColors.secondary, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
    }
}

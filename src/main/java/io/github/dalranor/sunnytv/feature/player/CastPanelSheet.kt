/*
 * Shows the given people as focusable rows in a scrolling column whose height is capped, with a
 * dimmed notice when the list is empty.
 */
package io.github.dalranor.sunnytv.feature.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import io.github.dalranor.sunnytv.core.model.MediaPerson
import io.github.dalranor.sunnytv.feature.ui.SunnyText

@Composable
internal fun ColumnScope.CastPanelSheet(people: List<MediaPerson>) {
    // An empty list still composes the LazyColumn with zero items, so only this notice is visible.
    if (people.isEmpty()) SunnyText("没有可显示的演职员信息", color = Color.White.copy(alpha = 0.7f))
    LazyColumn(modifier = Modifier.heightIn(max = 500.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Name and role are joined with " · " after dropping blank parts, so a person with an
        // empty role shows just the name; clicking a row does nothing, and focus starts on the
        // first row.
        items(people.size) { index -> val person = people[index]; PlayerOption(listOf(person.name, person.role).filter(String::isNotBlank).joinToString(" · "), autoFocus = index == 0, icon = "cast", onClick = {}) }
    }
}

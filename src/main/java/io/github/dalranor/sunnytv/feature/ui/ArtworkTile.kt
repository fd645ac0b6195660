/*
 * Supplies a composable tile body that draws a person's primary artwork across its whole box,
 * together with the related media entry.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.MediaPerson

internal class ArtworkTile(
    private val actor: MediaEntry,
    private val person: MediaPerson,
) : @Composable (BoxScope, Boolean) -> Unit {
    @Composable
    override fun invoke(boxScope: BoxScope, focused: Boolean) {
        // The scope and focus flag are unused, and the title is just the name's first character.
        ArtworkView(actor, person.primary, Modifier.fillMaxSize(), 180, false, title = person.name.take(1))
    }
}

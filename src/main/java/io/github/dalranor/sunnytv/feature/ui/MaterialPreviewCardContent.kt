/*
 * Renders one material option as a focusable tile, with a swatch drawn from the current app
 * settings above a MaterialFocusTile for the same spec. The tile's semantics report the selection
 * and, whenever a blocked reason is present, a disabled state, so accessibility services see what
 * the click handler enforces.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import io.github.dalranor.sunnytv.core.model.AppearanceMaterial

@Composable
internal fun MaterialPreviewCardContent(
    spec: AppearanceMaterial,
    modifier: Modifier,
    selected: Boolean,
    blocked: String?,
    onSelect: () -> Unit,
) {
    // The tile id prefixes spec.id, so a spec id of "glass" gives "material:glass".
    FocusTile(
        id = "material:${spec.id}",
        modifier = modifier.heightIn(min = 64.dp).semantics {
            this.selected = selected
            // Only whether blocked is present matters here; its text is passed on to
            // MaterialFocusTile.
            if (blocked != null) disabled()
        },
        selected = selected,
        shape = sunnyShape(14.dp),
        focusable = true,
        // A blocked material stays focusable but ignores clicks.
        onClick = { if (blocked == null) onSelect() },
    ) { _ ->
        // The material's swatch sits above its name, inside the tile's focus ring.
        Column {
            // The swatch is fixed at 36dp tall, while the tile itself is at least 64dp tall.
            MaterialOptionSwatch(spec, LocalAppModel.current.settings, Modifier.padding(start = 14.dp, top = 12.dp, end = 14.dp).fillMaxWidth().height(36.dp))
            Box {
                MaterialFocusTile(
                    selected = selected,
                    blocked = blocked,
                    spec = spec,
                )
            }
        }
    }
}

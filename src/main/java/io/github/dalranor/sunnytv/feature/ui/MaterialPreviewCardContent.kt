package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.heightIn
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
    // The label embeds the material id, so each card gets its own focus label.
    FocusTile(
        id = "material:${spec.id}",
        modifier = modifier.heightIn(min = 64.dp).semantics {
            this.selected = selected
            // Screen readers hear the card as disabled while it still takes focus, because the
            // tile itself stays enabled.
            if (blocked != null) disabled()
        },
        selected = selected,
        shape = sunnyShape(14.dp),
        focusable = true,
        // A blocked material stays focusable but ignores clicks.
        onClick = { if (blocked == null) onSelect() },
    ) { _ ->
        MaterialFocusTile(
            selected = selected,
            blocked = blocked,
            spec = spec,
        )
    }
}

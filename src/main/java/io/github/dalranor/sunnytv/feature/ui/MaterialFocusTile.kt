/*
 * Draws one material choice as a row: an optional "check" icon, the name, and an optional dot
 * whose spoken description carries the blocking reason.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.core.model.AppearanceMaterial

@Composable
fun BoxScope.MaterialFocusTile(
    selected: Boolean,
    blocked: String?,
    spec: AppearanceMaterial,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The check shows only when selected, and a non-null blocked dims it to the secondary
        // colour like the name.
        if (selected) {
            LineIcon("check", if (blocked == null) SunnyColors.text else SunnyColors.secondary, Modifier.size(16.dp))
        }
        SunnyText(
            spec.name,
            Modifier.weight(1f),
            if (blocked == null) SunnyColors.text else SunnyColors.secondary,
            13.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 2,
        )
        if (blocked != null) {
            // The dot is only visual, and the reason text reaches accessibility services as its
            // content description.
            SunnyText("·", Modifier.semantics(mergeDescendants = false) { contentDescription = blocked }, SunnyColors.secondary, 17.sp)
        }
    }
}

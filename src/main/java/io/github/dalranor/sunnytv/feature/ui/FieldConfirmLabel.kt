/*
 * Shows a field's confirm text in the accent colour, smaller and with tighter padding than the
 * add-source label.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun BoxScope.FieldConfirmLabel(
    confirmText: String,
    focused: Boolean,
) {
    // The caller's text is shown verbatim at 13 sp.
    SunnyText(
        text = confirmText,
        color = SunnyColors.accent,
        fontSize = 13.sp,
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
    )
}

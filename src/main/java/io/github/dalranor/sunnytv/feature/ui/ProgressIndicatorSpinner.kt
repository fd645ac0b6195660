package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A turning ring of the given size in the accent colour, shown in a button while its work runs. */
@Composable
internal fun ProgressIndicatorSpinner(size: Dp) {
    CircularProgressIndicator(Modifier.size(size), color = SunnyColors.accent, strokeWidth = 3.dp)
}

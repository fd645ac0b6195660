/*
 * Renders the text body of an update card: a header row with a label and a repeat icon, the latest
 * release's version name, and a status line. The caller holds both values in MutableState objects.
 * Reading them inside this composable makes Compose recompose the column whenever either state
 * changes.
 */
package io.github.dalranor.sunnytv.feature.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.feature.ui.LineIcon
import io.github.dalranor.sunnytv.feature.ui.SunnyColors
import io.github.dalranor.sunnytv.feature.ui.SunnyText

/**
 * The version number's font size comes from the constructor, and the class only reads the two
 * states it is given.
 */
internal class GithubUpdateFocusContent(
    private val numberSize: TextUnit,
    private val releaseState: MutableState<GithubUpdates.Release?>,
    private val statusState: MutableState<String>,
) {
    /**
     * Declared as an operator extension on BoxScope, so it can be called as content(focused) only
     * inside a Box content lambda.
     */
    @Composable
    operator fun BoxScope.invoke(focused: Boolean) = Column(
        Modifier.fillMaxWidth().padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // SpaceBetween pushes the label to the left edge and the icon to the right edge.
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            SunnyText("最新版本", color = SunnyColors.secondary, fontSize = 13.sp)
            LineIcon(
                "repeat",
                color = SunnyColors.secondary,
                modifier = Modifier.size(16.dp)
            )
        }
        // When no release is set (null), an em dash is shown in place of the version name.
        val release = releaseState.value
        SunnyText(
            release?.versionName ?: "—",
            color = SunnyColors.text,
            fontSize = numberSize,
            fontWeight = FontWeight.SemiBold
        )
        // Reading the value during composition ties recomposition of this column to status
        // updates.
        val status = statusState.value
        // Announce status changes to accessibility services
        SunnyText(
            status,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            color = SunnyColors.accent,
            fontSize = 12.sp,
            lineHeight = 18.sp
        )
    }
}

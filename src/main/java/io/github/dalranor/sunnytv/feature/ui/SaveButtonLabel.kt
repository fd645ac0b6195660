/*
 * Shows the save button text for the source dialog. The text is read from model.busy on each
 * composition, so it switches to a loading message while the model is busy and back to the
 * verify-and-save text afterwards.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.feature.AppModel

/** 源对话框保存按钮的文字，读取中时显示进度提示。 */
internal class SaveButtonLabel(private val model: AppModel) {
    @Composable
    operator fun invoke(boxScope: BoxScope, focused: Boolean) {
        SunnyText(
            if (model.busy) "读取中…" else "验证并保存",
            color = SunnyColors.accent,
            fontSize = 15.sp,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp),
        )
    }
}

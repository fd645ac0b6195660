/*
 * Renders a button label in the accent colour whose text depends on loading: one string while
 * loading is true, another otherwise. Because loading.value is read during composition, the label
 * recomposes when that state changes.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class LoginButtonText(private val loading: MutableState<Boolean>) : @Composable (BoxScope, Boolean) -> Unit {
    @Composable
    override operator fun invoke(focusTile: BoxScope, isFocused: Boolean) {
        val modifier = Modifier.padding(20.dp, 14.dp)
        val text = if (this.loading.value) "登录中…" else "登录并选择路径"
        SunnyText(text, modifier, SunnyColors.accent, 15.sp)
    }

}

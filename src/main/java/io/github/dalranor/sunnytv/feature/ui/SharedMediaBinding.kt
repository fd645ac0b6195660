package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.ui.Modifier

/** 封面源点与选择回调的同源绑定。 */
internal class SharedMediaBinding(
    val modifier: Modifier,
    val origin: SharedMediaOrigin,
    val select: () -> Unit
)

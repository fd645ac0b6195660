/*
 * Draws the five top navigation tiles, one per root route, each a FocusTile around a centred icon
 * row. Every size scales by navScale. A tile counts as selected when its route equals activeRoot,
 * and clicking it calls model.navigate with singleTop. The label text is animated in and out by
 * focus, using motion settings from LocalMotion.
 */
package io.github.dalranor.sunnytv

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import io.github.dalranor.sunnytv.feature.AppModel
import io.github.dalranor.sunnytv.feature.Route
import io.github.dalranor.sunnytv.feature.ui.FocusTile
import io.github.dalranor.sunnytv.feature.ui.LineIcon
import io.github.dalranor.sunnytv.feature.ui.LocalMotion
import io.github.dalranor.sunnytv.feature.ui.SunnyColors
import io.github.dalranor.sunnytv.feature.ui.actionIcon
import io.github.dalranor.sunnytv.feature.ui.sunnyInsetShape
import io.github.dalranor.sunnytv.feature.ui.uiText

/**
 * activeRoot is passed separately from model.route, so selection can follow a root while
 * model.route points elsewhere; active is true only for the Home tile, and only when showFocus is
 * set and model.route is Home.
 */
@Composable
internal fun TopNavItems(activeRoot: Route, showFocus: Boolean, model: AppModel, navScale: Float) {
    // Each label is reused as the tile id suffix, the accessibility description, the icon key for
    // actionIcon and the text for uiText, so renaming one changes all four.
    listOf(
        "首页" to Route.Home,
        "媒体库" to Route.Libraries,
        "电视" to Route.Television,
        "搜索" to Route.Search,
        "设置" to Route.Settings
    ).forEach { (label, route) ->
        // 图块平时只显示图标，获焦时平滑展开标签；标签宽度跟随真实文本变化。
        FocusTile(
            id = "nav:$label",
            modifier = Modifier.semantics { contentDescription = label },
            selected = activeRoot == route,
            active = showFocus && model.route == Route.Home && route == Route.Home,
            showFocus = showFocus,
            shape = sunnyInsetShape(28.dp * navScale, 4.dp * navScale),
            focusHighlight = showFocus,
            onClick = { model.navigate(route, singleTop = true) }
        ) { focused ->
            Row(
                Modifier
                    .height(44.dp * navScale)
                    .widthIn(min = 44.dp * navScale)
                    .padding(horizontal = 10.dp * navScale),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The active root's tile stays accent-coloured even when unfocused; for example,
                // on Search the Search tile is accent and the other four are secondary until
                // focused.
                val contentColor = if (activeRoot == route || focused) {
                    SunnyColors.accent
                } else {
                    SunnyColors.secondary
                }
                // With navScale 1.5 the icon is 30dp inside a 66dp-high row.
                LineIcon(
                    actionIcon(label),
                    contentColor,
                    Modifier.size(20.dp * navScale)
                )
                // It is read once, so the enter and exit animations share the same spring and 240
                // fade.
                val motion = LocalMotion.current
                // The 8dp start padding lives inside the animated content, so a collapsed tile
                // shrinks back toward its 44dp minimum width.
                AnimatedVisibility(
                    visible = focused,
                    enter = expandHorizontally(motion.spring()) + fadeIn(motion.fade(240)),
                    exit = shrinkHorizontally(motion.spring()) + fadeOut(motion.fade(240)),
                    content = {
                        BasicText(
                            text = uiText(label),
                            modifier = Modifier.padding(start = 8.dp * navScale),
                            style = TextStyle(color = contentColor),
                            maxLines = 1
                        )
                    }
                )
            }
        }
    }
}

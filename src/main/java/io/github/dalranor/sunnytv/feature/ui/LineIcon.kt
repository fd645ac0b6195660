package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * Draws icon [name] of [SunnyIconCatalog] in [color], filling the modifier's size (24dp when it
 * gives none); [secondaryColor] paints layers marked secondary. A focused icon strokes a little
 * bolder, and with [compensateOptical] strokes keep about 1.2dp of weight when the icon is drawn
 * small. An unknown name draws nothing. The icon theme ([LocalIconTheme]) styles it: solid draws as
 * above; outline strokes every layer, fills included, in light lines; duotone lays a light
 * shade of the theme colour under each layer; rounded turns the outline's corners into arcs.
 */
@Composable
fun LineIcon(
    name: String,
    color: Color,
    modifier: Modifier = Modifier,
    focused: Boolean = LocalIconFocus.current,
    secondaryColor: Color = color,
    compensateOptical: Boolean = true,
) {
    val layers = SunnyIconCatalog.icons[name].orEmpty()
    val theme = LocalIconTheme.current
    val shade = SunnyColors.accent.copy(alpha = .3f)
    val paths = remember(layers) {
        layers.map { layer ->
            PathParser().parsePathString(layer.pathData).toPath().apply {
                if (layer.evenOdd) fillType = PathFillType.EvenOdd
            }
        }
    }
    Canvas(modifier.size(24.dp)) {
        val unit = size.minDimension / SunnyIconCatalog.viewport
        val left = (size.width - unit * SunnyIconCatalog.viewport) / 2f
        val top = (size.height - unit * SunnyIconCatalog.viewport) / 2f
        val weight = (if (focused) 1.1f else 1f) * (if (theme == "outline") .7f else 1f) *
            (if (compensateOptical) maxOf(1f, 1.2.dp.toPx() / (unit * 1.9f)) else 1f)
        translate(left, top) {
            scale(unit, unit, pivot = Offset.Zero) {
                layers.forEachIndexed { index, layer ->
                    val ink = (if (layer.secondary) secondaryColor else color).let { it.copy(alpha = it.alpha * layer.opacity) }
                    if (theme == "duotone") drawPath(paths[index], shade)
                    drawPath(
                        paths[index],
                        ink,
                        style = if (layer.filled && theme != "outline") Fill else Stroke(
                            width = layer.strokeWidth * weight,
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round,
                            pathEffect = if (theme == "rounded") PathEffect.cornerPathEffect(3f) else null,
                        ),
                    )
                }
            }
        }
    }
}

/** The catalogue icon for an action or navigation label, by the words in it. */
fun actionIcon(text: String): String = when {
    "首页" in text -> "home"
    "媒体库" in text || "媒体来源" in text || "文件夹" in text -> "library"
    "电视" in text || "直播" in text || "频道" in text -> "tv"
    "搜索" in text || "查找" in text -> "search"
    "设置" in text -> "settings"
    "云盘" in text -> "cloud"
    "字幕" in text -> "subtitle"
    "音轨" in text || "音频" in text -> "audio"
    "收藏" in text -> "heart"
    "排序" in text -> "sort"
    "从头" in text || "重试" in text || "重新" in text -> "restart"
    "播放" in text || "继续" in text -> "play"
    "删除" in text || "移除" in text || "清理" in text -> "trash"
    "返回" in text || "上一级" in text -> "back"
    "添加" in text || "新增" in text -> "plus"
    "外观" in text || "颜色" in text -> "palette"
    "关于" in text || "信息" in text -> "info"
    "确认" in text || "完成" in text || "应用" in text || "已看" in text -> "check"
    "取消" in text || "关闭" in text -> "close"
    else -> "arrow"
}

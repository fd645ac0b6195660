/*
 * Draws a frosted or clear glass panel over a captured backdrop image. legacyGlassFrame copies the
 * image to ARGB_8888 and box-blurs it at radius 1 and radius 3, using a horizontal pass followed
 * by a vertical pass. legacyLiquidGlass reads that frame and the backdrop's coordinates from a
 * GlassBackdrop, and stores its own coordinates on every layout. On each draw it maps the chosen
 * blurred bitmap onto a triangle mesh whose vertices sample slightly inward near the rounded edge.
 * It then layers the surface tint, an optional aurora gradient, the border stroke and the child
 * content.
 */
package io.github.dalranor.sunnytv.feature.ui

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.math.sin

/** 对位图做水平 + 垂直两遍盒式模糊,结果不透明。 */
private fun Bitmap.blur(radius: Int): Bitmap {
    val width = width
    val height = height
    // Each pass reads one array and writes another, so the horizontal result in tmp feeds the
    // vertical pass; blurring in place would mix already-averaged samples into later ones.
    val src = IntArray(width * height)
    getPixels(src, 0, width, 0, 0, width, height)
    val tmp = IntArray(src.size)
    val out = IntArray(src.size)
    //  水平
    blurPass(width, height, radius, src, tmp, horizontal = true)
    //  垂直
    blurPass(width, height, radius, tmp, out, horizontal = false)
    return Bitmap.createBitmap(out, width, height, Bitmap.Config.ARGB_8888)
}

/**
 * Averages 2*radius+1 samples along one axis and clamps out-of-range samples to the border pixel,
 * so n always equals the sample count. With radius 1 at x=0, the offsets -1, 0 and 1 read x0 = 0,
 * 0 and 1, so the edge pixel counts twice. Source alpha is ignored.
 */
private fun blurPass(
    width: Int,
    height: Int,
    radius: Int,
    src: IntArray,
    dst: IntArray,
    horizontal: Boolean,
) {
    for (y in 0 until height) for (x in 0 until width) {
        var r = 0
        var g = 0
        var b = 0
        var n = 0
        for (offset in -radius..radius) {
            val x0 = if (horizontal) (x + offset).coerceIn(0, width - 1) else x
            val y0 = if (horizontal) y else (y + offset).coerceIn(0, height - 1)
            val color = src[y0 * width + x0]
            r += (color shr 16) and 0xFF
            g += (color shr 8) and 0xFF
            b += color and 0xFF
            n++
        }
        // Integer division truncates each channel, and alpha is forced to 0xFF, which makes the
        // output opaque.
        dst[y * width + x] =
            (0xFF shl 24) or ((r / n) shl 16) or ((g / n) shl 8) or (b / n)
    }
}

internal fun legacyGlassFrame(image: ImageBitmap): LegacyGlassFrame {
    val source = image.asAndroidBitmap().copy(Bitmap.Config.ARGB_8888, false)
    // Both blurred bitmaps are built before the intermediate copy is recycled; the caller's image
    // itself is never recycled here.
    return LegacyGlassFrame(
        source.blur(1), // 半径 1:保留背景细节
        source.blur(3), // 半径 3:更强的磨砂
    ).also { source.recycle() }
}

/**
 * 线性着色器版折射采样:按顶点到圆角边界的 SDF 做正弦位移,
 * 把背景模糊图映射到三角形网格上绘出边缘折射;再叠透光表面与高光描边。
 */
@Composable
internal fun Modifier.legacyLiquidGlass(
    source: GlassBackdrop,
    shape: androidx.compose.ui.graphics.Shape,
    refractionHeight: Dp,
    material: String,
    surfaceAlpha: () -> Float,
): Modifier {
    val palette = LocalSunnyPalette.current
    //  NeverEqualPolicy: 每次 layout 回调都触发重绘。
    val selfCoordinates =
        remember {
            // With the default policy, reassigning an equal coordinates object would not notify
            // the draw block that reads it.
            androidx.compose.runtime.mutableStateOf<androidx.compose.ui.layout.LayoutCoordinates?>(
                null,
                neverEqualPolicy(),
            )
        }
    //  三角形网格的绘制画笔:复用一份 Paint,每帧切换 BitmapShader 不重建。
    val gridPaint =
        remember {
            // FILTER_BITMAP_FLAG gives filtered sampling when the UVs scale the blurred bitmap up
            // or down.
            Paint(Paint.FILTER_BITMAP_FLAG).apply {
                //  饱和度校准:降到 0.85。
                colorFilter =
                    android.graphics.ColorMatrixColorFilter(
                        android.graphics.ColorMatrix().apply { setSaturation(0.85f) },
                    )
            }
        }
    // Clipping comes first, so the opaque base, the mesh and the stroke all stay inside the shape.
    return clip(shape).onGloballyPositioned { selfCoordinates.value = it }.drawWithContent {
        //  背景不透明底,遮住浮岛背后本身可见的内容。
        drawRect(palette.background)

        val backdrop = source.coordinates
        val self = selfCoordinates.value
        val frame = source.legacyFrame
        if (frame != null && backdrop != null && backdrop.isAttached &&
            self != null && self.isAttached
        ) {
            val isFrosted = material == "frosted"
            val blurredImage = if (isFrosted) frame.frost else frame.clear
            // shift moves panel-local pixels into backdrop space; scale then maps backdrop pixels
            // to blurred-bitmap pixels. For example, a 1080px backdrop with a 540px bitmap gives
            // scaleX 0.5.
            val shift = self.positionOnScreen() - backdrop.positionOnScreen()
            val scaleX = blurredImage.width.toFloat() / backdrop.size.width
            val scaleY = blurredImage.height.toFloat() / backdrop.size.height

            //  三角形网格:沿浮岛轮廓逐顶点位移,边缘采样内陷 → 折射感。
            //  grid 密度:约 12dp 一格,横向 8~64 格,纵向 4~32 格。
            val cellPx = 12.dp.toPx()
            // At 3x density, cellPx is 36. A 300×100px panel gives 8.33 → 8 columns and 2.78 → 3
            // rows, which is raised to 4.
            val gridW = (size.width / cellPx).roundToInt().coerceIn(8, 64)
            val gridH = (size.height / cellPx).roundToInt().coerceIn(4, 32)
            // This counts floats, two per vertex (x, y), so it is twice the number of vertices.
            val vertexCount = (gridW + 1) * (gridH + 1) * 2
            val vertices = FloatArray(vertexCount)
            val uvs = FloatArray(vertexCount)

            val outline = shape.createOutline(size, layoutDirection, this)
            //  圆角半径:圆角轮廓取左上角半径,否则用 refractionHeight。
            val rr =
                (outline as? androidx.compose.ui.graphics.Outline.Rounded)?.roundRect
            val cornerRadius = rr?.topLeftCornerRadius?.x ?: refractionHeight.toPx()
            // The radius is capped at half the shorter side so the SDF below stays a valid rounded
            // rectangle.
            val cornerR = cornerRadius.coerceIn(0f, size.minDimension / 2f)
            val cx = size.width / 2f
            val cy = size.height / 2f

            var index = 0
            for (j in 0..gridH) {
                for (i in 0..gridW) {
                    val x = size.width * i / gridW
                    val y = size.height * j / gridH
                    //  逐顶点圆角矩形 SDF
                    val distX = abs(x - cx) - (cx - cornerR)
                    val distY = abs(y - cy) - (cy - cornerR)
                    val outsideDist =
                        Math.hypot(max(distX, 0f).toDouble(), max(distY, 0f).toDouble()).toFloat() +
                            min(max(distX, distY), 0f) - cornerR
                    // t runs from 0 at the edge to 1 at 18dp inward. sin(t·π) makes the shift zero
                    // at both ends and largest at 9dp: 3dp for clear, 0.6dp for frosted.
                    val t = (-outsideDist / 18.dp.toPx()).coerceIn(0f, 1f)
                    val magnitude =
                        sin(t * PI).toFloat() * if (isFrosted) 0.6f.dp.toPx() else 3.dp.toPx()
                    // The normal takes the axis with the larger distance, and ties go to y;
                    // sign(0) leaves the exact centre lines unshifted along that axis.
                    val nx = if (distX > distY) sign(x - cx) else 0f
                    val ny = if (distY >= distX) sign(y - cy) else 0f

                    vertices[index] = x
                    vertices[index + 1] = y
                    // Subtracting the outward normal samples from farther inside the backdrop,
                    // which produces the refraction band along the edge.
                    uvs[index] = (x + shift.x - nx * magnitude) * scaleX
                    uvs[index + 1] = (y + shift.y - ny * magnitude) * scaleY
                    index += 2
                }
            }

            //  三角形索引(每格 2 个三角)。
            val indexCount = gridW * gridH * 6
            // The largest grid has 65×33 = 2145 vertices, so every index fits in a Short.
            val indices = ShortArray(indexCount)
            var idx = 0
            // Rows have a stride of gridW+1, and each cell is split into (a, a+1, a+W+1) and (a+1,
            // a+W+2, a+W+1).
            for (j in 0 until gridH) for (i in 0 until gridW) {
                val a = j * (gridW + 1) + i
                indices[idx++] = a.toShort()
                indices[idx++] = (a + 1).toShort()
                indices[idx++] = (a + gridW + 1).toShort()
                indices[idx++] = (a + 1).toShort()
                indices[idx++] = (a + gridW + 2).toShort()
                indices[idx++] = (a + gridW + 1).toShort()
            }

            // A new shader is set on each draw because the frosted or clear bitmap may change;
            // CLAMP repeats edge pixels when UVs fall outside the bitmap.
            gridPaint.shader =
                BitmapShader(
                    blurredImage,
                    Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP,
                )
            // With null colors, the shader alone colours the triangles.
            drawContext.canvas.nativeCanvas.drawVertices(
                Canvas.VertexMode.TRIANGLES,
                vertexCount,
                vertices,
                0,
                uvs,
                0,
                null,
                0,
                indices,
                0,
                indexCount,
                gridPaint,
            )
        }

        //  透光表面。
        drawRect(palette.surface.copy(alpha = surfaceAlpha()))
        // Only the "aurora" material adds the faint accent gradient over the tint.
        if (material == "aurora") {
            drawRect(
                brush = Brush.linearGradient(
                    listOf(
                        palette.accent.copy(alpha = 0.09f),
                        Color.Transparent,
                        palette.accent2.copy(alpha = 0.08f),
                    ),
                ),
            )
        }
        //  高光描边:斜向渐变。
        val borderOutline = shape.createOutline(size, layoutDirection, this)
        drawOutline(
            outline = borderOutline,
            brush = Brush.linearGradient(
                listOf(
                    Color.White.copy(alpha = 0.45f),
                    Color.White.copy(alpha = 0.05f),
                    Color.White.copy(alpha = 0.22f),
                ),
                start = Offset.Zero,
                end = Offset(size.width, size.height),
            ),
            style = Stroke(width = 1.dp.toPx()),
        )

        //  最后画上面的子内容(文字/图标)。
        drawContent()
    }
}

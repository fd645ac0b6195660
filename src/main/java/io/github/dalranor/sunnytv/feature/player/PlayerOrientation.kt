/*
 * Chooses the Activity orientation for the player. playerOrientation picks a sensor-driven mode
 * from the device kind and the video's displayed shape, scaling width by pixelRatio, so 1080x1920
 * at ratio 1 counts as portrait. fixedPlayerOrientation instead locks to the concrete orientation
 * matching the current rotation.
 */
package io.github.dalranor.sunnytv.feature.player

import android.content.pm.ActivityInfo

/**
 * TV 使用传感器横屏；已知为竖屏的视频使用传感器竖屏；其余跟随全传感器。
 */
fun playerOrientation(tv: Boolean, width: Int = 0, height: Int = 0, pixelRatio: Float = 1f): Int =
    if (tv) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    else if (width > 0 && height > 0 && pixelRatio > 0f && width * pixelRatio < height) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
    else ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR

/**
 * 按当前屏幕旋转（0/90/180/270 对应 0..3）锁定为对应的固定方向；
 * 自然方向为横屏的设备使用另一张对照表。
 */
fun fixedPlayerOrientation(rotation: Int, naturalLandscape: Boolean): Int {
    // 自然竖屏设备
    val base = intArrayOf(
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,          // 0
        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,         // 1
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,  // 2
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, // 3
    )
    // 自然横屏设备
    val flipped = intArrayOf(
        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
    )
    val table = if (naturalLandscape) flipped else base
    // 取非负余数，落到 0..3
    val index = rotation.mod(4)
    // For example, a natural-landscape device at rotation 1 reads flipped[1], REVERSE_PORTRAIT,
    // and a rotation of -1 maps to index 3.
    return table[index]
}

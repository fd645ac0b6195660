package io.github.dalranor.sunnytv.feature.ambilight

/** User-facing ambient light settings. */
data class LightConfig(
    val enabled: Boolean = false,
    /** true = derive colors from the screen (sync); false = use a single fixed color. */
    val sync: Boolean = true,
    val fixedColor: Int = 0xFF4D05,
    val brightness: Int = 255,
    val fps: Int = 10,
    val layout: LightLayout = LightLayout(),
    val deviceAddress: String = "",
    /** 取色偏鲜艳：对灯流加一次"彩色倍增"。 */
    val vivid: Boolean = true
)

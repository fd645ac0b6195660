/*
 * Draws a static preview of the player controls from twelve pairs of icon key and label. Each
 * control is inactive and gets a do-nothing click handler.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import io.github.dalranor.sunnytv.feature.player.PlayerControl

// Composable lambdas hoisted from IconThemePicker.kt
internal object `ComposableSingletons$IconThemePickerKt` {
  /**
   * Takes no scope parameter, so its skip test reads bits 0 and 1. A $changed of 2 masked by 3
   * stays 2 and may skip, while 3 always draws.
   */
  internal val `lambda$_2058622432`: Function2<Composer, Int, Unit> = composableLambdaInstance(
          key = -2058622432,
          tracked = false
      ) { `$composer`: Composer, `$changed`: Int ->
          if ((`$changed` and 3) == 2 && `$composer`.skipping) {
              `$composer`.skipToGroupEnd()
              return@composableLambdaInstance
          }
          if (isTraceInProgress()) {
              traceEventStart(
                  -2058622432,
                  `$changed`,
                  -1,
                  "io.github.exampledev.sunnytv.feature.ui.ComposableSingletons\$IconThemePickerKt.lambda$-2058622432.<anonymous> (IconThemePicker.kt:116)"
              )
          }
          // The list is rebuilt on each run, but its order and length are fixed. That keeps the
          // remember call inside the loop at the same position for each item in every composition.
          listOf("chapters" to "章节", "subtitle" to "字幕", "subtitle-timing" to "字幕同步", "audio" to "音轨", "cast" to "演职员", "frame" to "画面比例", "speed" to "播放速度", "quality" to "清晰度", "sleep" to "睡眠定时", "info" to "播放信息", "lock" to "锁定", "exit" to "退出播放").forEach { item: Pair<String, String> ->
              val icon: String = item.component1()
              val label: String = item.component2()
              // The first element of each pair is the icon key and the second is the visible
              // label. remember keeps the empty click lambda from being allocated again on each
              // recomposition.
              PlayerControl(
                  label = label,
                  icon = icon,
                  active = false,
                  onClick = remember { {} },
                  composer = `$composer`,
                  changed = 12582912,
                  changed1 = 6,
                  default = 892
              )
          }
          if (isTraceInProgress()) {
              traceEventEnd()
          }
      } as Function2<Composer, Int, Unit>
}

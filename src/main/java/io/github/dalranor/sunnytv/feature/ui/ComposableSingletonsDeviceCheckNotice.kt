/*
 * Provides one fixed settings-list row: a muted 13sp notice with 22sp line height. It names
 * playback features that still need checking on real hardware and says that no placeholder toggles
 * are offered.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.sp

// Composable lambda hoisted from SettingsScreen.kt
internal object ComposableSingletonsDeviceCheckNotice {
  /**
   * Follows the same order as the other rows, skip test first and then tracing. With $changed 0x10
   * and a skipping composer, the notice is left as already drawn.
   */
  internal val `lambda$-226754713`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(
          key = -226754713,
          tracked = false
      ) { it: LazyItemScope, `$composer`: Composer, `$changed`: Int ->
          if ((`$changed` and 0x11) == 0x10 && `$composer`.skipping) {
              `$composer`.skipToGroupEnd()
              return@composableLambdaInstance
          }
          if (isTraceInProgress()) {
              traceEventStart(
                  -226754713,
                  `$changed`,
                  -1,
                  "io.github.exampledev.sunnytv.feature.ui.ComposableSingletons\$SettingsScreenKt.lambda$-226754713.<anonymous> (SettingsScreen.kt:563)"
              )
          }
          // Text and styles are constants, so whether this redraws depends only on the flags and
          // composer state checked above, never on data.
          SunnyText(
              text = "HDR、杜比视界、音频直通、字幕延迟和自动跨季续播需要后续真机验证；未提供假开关。",
              color = SunnyColors.secondary,
              fontSize = 13.sp,
              lineHeight = 22.sp,
              composer = `$composer`,
              changed = 3078,
              changed1 = 6,
              default = 261106
          )
          if (isTraceInProgress()) {
              traceEventEnd()
          }
      } as Function3<LazyItemScope, Composer, Int, Unit>
}

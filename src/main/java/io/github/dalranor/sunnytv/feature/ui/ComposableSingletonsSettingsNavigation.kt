/*
 * Holds two fixed parts of the settings navigation: a bold 28sp "Settings" heading row for its
 * list, and a trash icon drawn in a box that changes color with focus. The heading depends on
 * nothing. The icon reads the focused flag, so it first records whether that flag changed and only
 * then decides whether it may skip.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Composable lambdas hoisted from SettingsNavigation.kt
internal object `ComposableSingletons$SettingsNavigationKt` {
  /**
   * Heading row with 12dp start padding and 14dp bottom padding, in the SunnyColors.text color.
   */
  internal val `lambda$_942725746`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(
          key = -942725746,
          tracked = false
      ) { it: LazyItemScope, `$composer`: Composer, `$changed`: Int ->
          if ((`$changed` and 0x11) == 0x10 && `$composer`.skipping) {
              // Skipped when $changed is 0x10 and the composer can skip, since the heading's
              // content never varies.
              `$composer`.skipToGroupEnd()
              return@composableLambdaInstance
          }
          if (isTraceInProgress()) {
              traceEventStart(
                  -942725746,
                  `$changed`,
                  -1,
                  "io.github.exampledev.sunnytv.feature.ui.ComposableSingletons\$SettingsNavigationKt.lambda$-942725746.<anonymous> (SettingsNavigation.kt:105)"
              )
          }
          SunnyText(
              text = "设置",
              modifier = Modifier.padding(start = 12.dp, bottom = 14.dp),
              color = SunnyColors.text,
              fontSize = 28.sp,
              fontWeight = FontWeight.Bold,
              composer = `$composer`,
              changed = 199734,
              changed1 = 0,
              default = 262096
          )
          if (isTraceInProgress()) {
              traceEventEnd()
          }
      } as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * Receives the box scope and the current focus state; the scope is not used.
   */
  internal val `lambda$_1738151182`: Function4<BoxScope, Boolean, Composer, Int, Unit> =
      composableLambdaInstance(
          key = -1738151182,
          tracked = false
      ) { it: BoxScope, focused: Boolean, `$composer`: Composer, `$changed`: Int ->
          // Record whether the focus state changed since the last composition
          var `$dirty` = `$changed`
          if ((`$changed` and 0x30) == 0) {
              // When the caller left bits 0x30 empty, the composer compares focused with the value
              // it stored last time. A changed value sets 0x20 and an unchanged one sets 0x10.
              `$dirty` = `$dirty` or if (`$composer`.changed(focused)) 0x20 else 0x10
          }
          if ((`$dirty` and 0x91) == 0x90 && `$composer`.skipping) {
              // Bits 0x91 must read 0x90: low bit clear, focus unchanged and bit 7 set. A $changed
              // of 0x80 with the same focus gives $dirty 0x90 and skips. A focus change gives
              // 0xA0, which masks to 0x80, so the icon redraws.
              `$composer`.skipToGroupEnd()
              return@composableLambdaInstance
          }
          if (isTraceInProgress()) {
              traceEventStart(
                  -1738151182,
                  `$dirty`,
                  -1,
                  "io.github.exampledev.sunnytv.feature.ui.ComposableSingletons\$SettingsNavigationKt.lambda$-1738151182.<anonymous> (SettingsNavigation.kt:183)"
              )
          }
          LineIcon(
              name = "trash",
              color = if (focused) {
                  // A focused item shows the trash icon in the accent color and an unfocused one
                  // in the secondary color, both at 20dp.
                  SunnyColors.accent
              } else {
                  SunnyColors.secondary
              },
              modifier = Modifier.size(20.dp),
              composer = `$composer`,
              changed = 390,
              default = 24
          )
          if (isTraceInProgress()) {
              traceEventEnd()
          }
      } as Function4<BoxScope, Boolean, Composer, Int, Unit>
}

/*
 * Provides the fixed message cell that a person's grid shows when no films or series on the
 * current server are linked to that person. The message is drawn in the secondary color.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Composable lambdas hoisted from PersonScreen.kt
internal object `ComposableSingletons$PersonScreenKt` {
  /**
   * Holds no captured state, so one shared instance serves every composition of that grid.
   */
  internal val `lambda$1944965056`: Function3<LazyGridItemScope, Composer, Int, Unit> =
      composableLambdaInstance(
          key = 1944965056,
          tracked = false
      ) { it: LazyGridItemScope, `$composer`: Composer, `$changed`: Int ->
          if ((`$changed` and 0x11) == 0x10 && `$composer`.skipping) {
              // Taken only when the low bit of $changed is clear, bit 4 is set and the composer
              // can skip, for example with 0x10.
              `$composer`.skipToGroupEnd()
              return@composableLambdaInstance
          }
          if (isTraceInProgress()) {
              traceEventStart(
                  1944965056,
                  `$changed`,
                  -1,
                  "io.github.exampledev.sunnytv.feature.ui.ComposableSingletons\$PersonScreenKt.lambda$1944965056.<anonymous> (PersonScreen.kt:49)"
              )
          }
          SunnyText(
              text = "当前 Emby 中没有此人物关联的影视作品",
              color = SunnyColors.secondary,
              composer = `$composer`,
              changed = 6,
              changed1 = 0,
              default = 262138
          )
          // Ends the section opened above under the same tracing check, which keeps start and end
          // paired.
          if (isTraceInProgress()) {
              traceEventEnd()
          }
      } as Function3<LazyGridItemScope, Composer, Int, Unit>
}

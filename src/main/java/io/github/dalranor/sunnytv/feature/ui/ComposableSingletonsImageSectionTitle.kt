/*
 * Supplies a fixed settings-list row that shows only the section heading "Images".
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Composable lambda hoisted from SettingsScreen.kt
internal object ComposableSingletonsImageSectionTitle {
  /**
   * Built once with no captured values, so the same instance goes to the list on every
   * composition.
   */
  internal val `lambda$-118032459`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(
          key = -118032459,
          tracked = false
      ) { it: LazyItemScope, `$composer`: Composer, `$changed`: Int ->
          if ((`$changed` and 0x11) == 0x10 && `$composer`.skipping) {
              // With $changed 0x10 and a skipping composer, the heading stays as drawn. A value of
              // 0x11, or a composer that is not skipping, falls through and draws it again.
              `$composer`.skipToGroupEnd()
              return@composableLambdaInstance
          }
          if (isTraceInProgress()) {
              traceEventStart(
                  -118032459,
                  `$changed`,
                  -1,
                  "io.github.exampledev.sunnytv.feature.ui.ComposableSingletons\$SettingsScreenKt.lambda$-118032459.<anonymous> (SettingsScreen.kt:538)"
              )
          }
          SectionTitle(title = "图片", composer = `$composer`, changed = 6, default = 6)
          // Closed only when tracing is on, matching the start above. A skipped call returns
          // before either one runs.
          if (isTraceInProgress()) {
              traceEventEnd()
          }
      } as Function3<LazyItemScope, Composer, Int, Unit>
}

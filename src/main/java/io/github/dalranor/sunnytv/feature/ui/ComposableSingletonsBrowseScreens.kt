/*
 * Holds two fixed grid-cell bodies that show constant text, built once and reused wherever a
 * browse grid needs a heading or an empty-folder message. Each body runs the same steps in order:
 * decide whether it may skip, open a trace section if tracing is on, draw one text element, then
 * close the trace section.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Composable lambdas hoisted from BrowseScreens.kt
internal object `ComposableSingletons$BrowseScreensKt` {
  /**
   * Grid item that shows the section heading "All media libraries". It captures nothing, so this
   * one instance can serve every composition.
   */
  internal val `lambda$766099736`: Function3<LazyGridItemScope, Composer, Int, Unit> =
      composableLambdaInstance(
          key = 766099736,
          tracked = false
      ) { it: LazyGridItemScope, `$composer`: Composer, `$changed`: Int ->
          if ((`$changed` and 0x11) == 0x10 && `$composer`.skipping) {
              // The body skips only when the low bit is clear, bit 4 is set and the composer
              // allows skipping. A $changed of 0x10 masks to 0x10 and may skip, while 0x11 masks
              // to 0x11 and always draws.
              `$composer`.skipToGroupEnd()
              return@composableLambdaInstance
          }
          if (isTraceInProgress()) {
              // The trace start comes after the skip return, so a skipped call opens no section
              // and the later end call cannot be left unmatched.
              traceEventStart(
                  766099736,
                  `$changed`,
                  -1,
                  "io.github.exampledev.sunnytv.feature.ui.ComposableSingletons\$BrowseScreensKt.lambda$766099736.<anonymous> (BrowseScreens.kt:500)"
              )
          }
          SectionTitle(
              title = "所有媒体库",
              composer = `$composer`,
              changed = 6,
              default = 6
          )
          if (isTraceInProgress()) {
              traceEventEnd()
          }
      } as Function3<LazyGridItemScope, Composer, Int, Unit>

  /**
   * Grid item shown when a folder has no subfolders to browse, drawn in the secondary color.
   */
  internal val `lambda$1421859767`: Function3<LazyGridItemScope, Composer, Int, Unit> =
      composableLambdaInstance(
          key = 1421859767,
          tracked = false
      ) { it: LazyGridItemScope, `$composer`: Composer, `$changed`: Int ->
          if ((`$changed` and 0x11) == 0x10 && `$composer`.skipping) {
              `$composer`.skipToGroupEnd()
              return@composableLambdaInstance
          }
          if (isTraceInProgress()) {
              traceEventStart(
                  1421859767,
                  `$changed`,
                  -1,
                  "io.github.exampledev.sunnytv.feature.ui.ComposableSingletons\$BrowseScreensKt.lambda$1421859767.<anonymous> (BrowseScreens.kt:800)"
              )
          }
          SunnyText(
              text = "此目录没有可浏览的子文件夹",
              color = SunnyColors.secondary,
              composer = `$composer`,
              changed = 6,
              changed1 = 0,
              default = 262138
          )
          if (isTraceInProgress()) {
              traceEventEnd()
          }
      } as Function3<LazyGridItemScope, Composer, Int, Unit>
}

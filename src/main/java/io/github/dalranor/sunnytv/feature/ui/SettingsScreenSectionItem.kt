/*
 * Draws the header for one settings section inside a lazy list. It passes SectionTitle the current
 * category and, when it differs, the section name. Reading category.value during composition ties
 * the header to that state, so a category change recomposes it.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class SettingsScreenSectionItem(   private val section: String,
    private val category: MutableState<String>) : (LazyItemScope, Composer, Int) -> Unit {
      @Composable
      override operator fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        `$changed`: Int,
      ) {
          // The header is skipped only when bit 0x10 is set, bit 0x1 is clear and the composer
          // allows skipping. The section name is fixed per instance.
          if (`$changed` and 0x11 == 0x10 &&
              composer.skipping) {
              composer.skipToGroupEnd()
          } else {
            if (isTraceInProgress()) {
              traceEventStart(1778414206, `$changed`, -1, "io.github.dalranor.sunnytv.feature.ui.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:252)")
            }
            // The section name is only shown when it differs from the category.
            SectionTitle(category.value, if (section != category.value) section else "")
            if (isTraceInProgress()) {
              traceEventEnd()
            }
          }
        }
    }

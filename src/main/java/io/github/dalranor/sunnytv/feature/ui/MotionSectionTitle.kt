/*
 * Lazy-list item showing the motion section heading through SectionTitle.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val MotionSectionTitle: @Composable LazyItemScope.() -> Unit = { SectionTitle("动效") }

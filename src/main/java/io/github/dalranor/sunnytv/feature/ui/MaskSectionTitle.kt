/*
 * Lazy-list item showing the mask section heading through SectionTitle.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val MaskSectionTitle: @Composable LazyItemScope.() -> Unit = { SectionTitle("遮罩") }

/*
 * Lazy-list item that renders MediaBadgeSizeControl as one row and adds nothing else.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val MediaBadgeSizeRow: @Composable LazyItemScope.() -> Unit = { MediaBadgeSizeControl() }

/*
 * Lazy-list item that renders DisplayDiagnostics as one row and adds nothing else.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val DisplayDiagnosticsRow: @Composable LazyItemScope.() -> Unit = { DisplayDiagnostics() }

/*
 * Asks the given focus requester to move focus to its attached node.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.ui.focus.FocusRequester

private fun requestPaletteFocus(requester: FocusRequester) = requester.requestFocus()

/*
 * Moves focus to whatever node the given requester is attached to.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.ui.focus.FocusRequester

private fun requestInitialFocus(requester: FocusRequester) {
    requester.requestFocus()
}

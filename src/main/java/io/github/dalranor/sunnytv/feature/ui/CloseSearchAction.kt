/*
 * Wraps closeSearch and its three arguments as a no-argument callback, so it can be passed where a
 * () -> Unit is expected.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

private class CloseSearchAction(
    private val searchButton: FocusRequester,
    private val searching: MutableState<Boolean>,
    private val query: MutableState<String>,
) : () -> Unit {
    override fun invoke() = closeSearch(searchButton, searching, query)
}

/*
 * Connects composables to the navigator. rememberGridFocusNavigator builds one navigator per grid
 * state and scope and keeps its motion tokens current. gridFocusTarget registers each item's
 * requester under its index and turns Up/Down key presses into moves to indexes the caller
 * supplies.
 */
@file:JvmName("GridFocusNavigatorKt")

package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

@Composable
fun rememberGridFocusNavigator(state: LazyGridState): GridFocusNavigator {
    val scope = rememberCoroutineScope()
    val motion = LocalMotion.current
    // Keyed on state and scope, so registrations survive recomposition; a fresh navigator with an
    // empty map appears only when either of them changes.
    val navigator = remember(state, scope) { GridFocusNavigator(state, scope) }
    // Runs after every successful composition, so a LocalMotion change reaches the navigator
    // without recreating it.
    SideEffect { navigator.motion = motion }
    return navigator
}

@Composable
fun Modifier.gridFocusTarget(
    navigator: GridFocusNavigator,
    index: Int,
    up: Int?,
    down: Int?,
): Modifier {
    val requester = remember(navigator, index) { FocusRequester() }
    // When the index changes, onDispose unregisters the old pair before the new pair is
    // registered.
    DisposableEffect(navigator, index, requester) {
        navigator.register(index, requester)
        onDispose { navigator.unregister(index, requester) }
    }
    return this
        .focusRequester(requester)
        .onPreviewKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            // Only vertical keys are routed; Left, Right and all other keys fall through to
            // default focus search.
            val target = when (event.key) {
                Key.DirectionUp -> up
                Key.DirectionDown -> down
                else -> null
            }
            // The event is consumed whenever a target exists, even if move drops it while busy; a
            // null neighbour leaves the key to default handling.
            if (target != null) {
                navigator.move(target)
                true
            } else {
                false
            }
        }
}

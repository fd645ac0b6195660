/*
 * Runs the bridge's revealTop callback if one is set, otherwise nothing.
 */
package io.github.dalranor.sunnytv

import io.github.dalranor.sunnytv.feature.ui.NavigationBridge

internal suspend fun revealTopIfSet(bridge: NavigationBridge) {
    bridge.revealTop?.invoke()
}

/*
 * Forwards to the bridge's enterNavigation, and does nothing when no bridge is given.
 */
package io.github.dalranor.sunnytv.feature.ui

private fun enterNavigation(bridge: NavigationBridge?) {
    bridge?.enterNavigation()
}

package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.ui.focus.FocusRequester

/**
 * Returns whatever requestFocus returns.
 */
private fun AmbilightSettingsKtLightPalette2_3_1(requester: FocusRequester) = requester.requestFocus()

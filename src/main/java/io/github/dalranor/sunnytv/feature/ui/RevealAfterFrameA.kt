/*
 * Suspends until the next frame, then asks the requester to bring its target into view.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.withFrameNanos

private suspend fun revealAfterFrameA(reveal: BringIntoViewRequester) {
    withFrameNanos { }
    reveal.bringIntoView()
}

/*
 * Records every key event for focus motion and returns false, so the event still reaches other
 * handlers.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.ui.input.key.KeyEvent

internal class MotionKeyRecorder(
    private val inputMotion: TvFocusMotion,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        inputMotion.record(event)
        return false
    }
}

/*
 * Decrements the backdrop's tvConsumers count on dispose, but only when that backdrop draws direct
 * content.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.DisposableEffectResult

private class TvConsumerRelease(private val source: GlassBackdrop) : DisposableEffectResult {
    override fun dispose() {
        if (source.directContent) source.tvConsumers--
    }
}

/*
 * Re-applies TV video scaling with a remeasure whenever the video surface changes size or format.
 * Surface creation and destruction are ignored.
 */
package io.github.dalranor.sunnytv.feature.player

import android.view.SurfaceHolder

import androidx.media3.ui.PlayerView

internal class VideoSurfaceCallback(
    private val view: PlayerView,
    private val activity: PlayerActivity,
) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) = Unit

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        view.post {
            // This is checked after posting, so a view no longer current as lightPlayerView, or a
            // surface that became invalid meanwhile, is skipped.
            if (activity.lightPlayerView === view && holder.surface.isValid) {
                activity.refreshTvVideoScaling(remeasure = true)
            }
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) = Unit
}

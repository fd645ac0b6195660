/*
 * Copies video Surface pixels into a bitmap on the worker thread, with one file-level flag letting
 * only one copy run at a time across all callers; callback always runs on the worker thread.
 */
package io.github.dalranor.sunnytv.feature.ambilight

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.view.PixelCopy
import android.view.Surface
import java.util.concurrent.atomic.AtomicBoolean

internal const val VIDEO_COPY_BUSY = -1

// 在worker线程上复制视频像素；上一次拷贝未完成时回调VIDEO_COPY_BUSY。
internal fun copyVideoPixels(
    surface: Surface,
    bounds: Rect?,
    bitmap: Bitmap,
    worker: Handler,
    callback: (Int) -> Unit,
) {
    worker.post {
        if (!videoCopyInFlight.compareAndSet(false, true)) {
            callback(VIDEO_COPY_BUSY)
            return@post
        }
        val listener = PixelCopy.OnPixelCopyFinishedListener { result ->
            videoCopyInFlight.set(false)
            callback(result)
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PixelCopy.request(surface, bounds, bitmap, listener, worker)
            } else {
                // Below O the whole surface is copied and bounds is ignored.
                @Suppress("DEPRECATION")
                PixelCopy.request(surface, bitmap, listener, worker)
            }
        } catch (_: IllegalArgumentException) {
            // Reporting the rejected request through the listener also clears the in-flight flag,
            // so later copies are not left busy.
            listener.onPixelCopyFinished(PixelCopy.ERROR_SOURCE_INVALID)
        }
    }
}

private val videoCopyInFlight = AtomicBoolean(false)

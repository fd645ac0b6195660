/*
 * Keeps a snapshot of a Compose graphics layer for a TV glass backdrop, refreshed whenever the
 * window draws. A draw listener sends a signal on the source's update channel whenever a consumer
 * is registered. A coroutine drains that channel only while the lifecycle is STARTED, snapshots
 * the layer, builds a frame on a background thread and stores it in the source. Pausing keeps the
 * current frame but still allows the first one.
 */
package io.github.dalranor.sunnytv.feature.ui

import android.graphics.Bitmap
import android.util.Log
import android.view.ViewTreeObserver
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
internal fun LegacyTvBackdropCapture(source: GlassBackdrop) {
    val layer = rememberGraphicsLayer()
    val view = LocalView.current
    val lifetime = LocalLifecycleOwner.current.lifecycle
    // Hands the remembered layer to the source after every successful composition.
    SideEffect { source.legacyLayer = layer }
    DisposableEffect(source, view) {
        val observer = view.viewTreeObserver
        val draw = ViewTreeObserver.OnDrawListener {
            // While paused, it still signals until a first frame exists, so a paused backdrop is
            // never left empty.
            if (source.ready && source.tvConsumers > 0 &&
                (!source.tvCapturePaused || source.legacyFrame == null)
            ) source.updates.trySend(Unit)
        }
        observer.addOnDrawListener(draw)
        // If the captured observer is no longer alive, removal goes through the view's current
        // observer.
        onDispose { (if (observer.isAlive) observer else view.viewTreeObserver).removeOnDrawListener(draw) }
    }
    LaunchedEffect(source, layer, lifetime) {
        lifetime.repeatOnLifecycle(Lifecycle.State.STARTED) {
            var failureLogged = false
            for (ignored in source.updates) {
                if (!source.ready || source.tvConsumers == 0) continue
                val coordinates = source.coordinates ?: continue
                if (!coordinates.isAttached) continue
                if (source.tvCapturePaused && source.legacyFrame != null) continue
                try {
                    val image = layer.toImageBitmap()
                    source.tvExports += 1
                    val previous = source.legacyFrame
                    withContext(Dispatchers.Default) { legacyTvGlassFrame(image, previous) }
                        ?.let { frame ->
                            if (source.tvCapturePaused && previous != null) frame.clear.recycle()
                            else source.legacyFrame = frame
                        }
                    failureLogged = false
                } catch (cancellation: CancellationException) {
                    // Rethrown so that leaving STARTED or leaving composition ends the loop
                    // instead of counting as a failure.
                    throw cancellation
                } catch (error: RuntimeException) {
                    // Only the first failure in a row is logged, and any success resets this.
                    if (!failureLogged) Log.w("SunnyGlass", "TV backdrop unavailable: ${error.javaClass.simpleName}")
                    failureLogged = true
                    delay(1_000)
                }
                // Spaces captures at least 125 ms apart, so at most about eight per second.
                delay(125)
            }
        }
    }
}

internal fun legacyTvGlassFrame(
    image: ImageBitmap,
    previous: LegacyGlassFrame?,
): LegacyGlassFrame? {
    // The immutable ARGB_8888 copy gives comparisons a fixed format and keeps its own pixel
    // memory.
    val source = image.asAndroidBitmap().copy(Bitmap.Config.ARGB_8888, false)
    // Identical pixels mean the copy is freed, and null tells the caller to keep the previous
    // frame.
    if (previous?.clear?.sameAs(source) == true) {
        source.recycle()
        return null
    }
    return LegacyGlassFrame(source, source)
}

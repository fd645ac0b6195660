/*
 * Holds per-card state for one shared cover transition and supplies the overlay clip that animates
 * its corners. Callers write bounds, viewport, cornerRadiusPx and the weak preview and selection
 * references. On each frame the clip measures how far the animated bounds have grown from the
 * card's size toward the full viewport and shrinks the radius to match. It then reports that frame
 * to observer.
 */
package io.github.dalranor.sunnytv.feature.ui

import android.graphics.drawable.Drawable
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import io.github.dalranor.sunnytv.core.model.Artwork
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.SourceConfig
import java.lang.ref.WeakReference
import kotlin.math.sqrt

/** 每个候选卡片持有自己的裁剪状态。 */
@OptIn(ExperimentalSharedTransitionApi::class)
internal class SharedMediaOrigin(
    val key: String,
    val page: String,
    val focusId: String,
    val itemKey: String,
) {
    var bounds: Rect = Rect.Zero
    var viewport: Size = Size.Zero
    var cornerRadiusPx: Float = 0f
    var preview: WeakReference<Drawable>? = null
    var previewArtwork: Artwork? = null
    var selectedItem: WeakReference<MediaEntry>? = null
    var selectedSource: WeakReference<SourceConfig>? = null
    var observer: ((SharedTransitionFrame) -> Unit)? = null
    /**
     * Reused across frames; it is reset on every call, so the same Path instance is returned each
     * time.
     */
    private val path = Path()
    val clip = object : SharedTransitionScope.OverlayClip {
        override fun getClipPath(
            state: SharedTransitionScope.SharedContentState,
            bounds: Rect,
            layoutDirection: LayoutDirection,
            density: Density,
        ): Path {
            // Card 200x300 gives area 60000 and an edge of about 244.9. A 1920x1080 viewport gives
            // an edge of 1440. Animated bounds of 800x600 give an edge of about 692.8. So opening
            // is (692.8 − 244.9) / (1440 − 244.9) ≈ 0.375, and the radius becomes cornerRadiusPx ×
            // 0.625.
            val sourceArea = (this@SharedMediaOrigin.bounds.width * this@SharedMediaOrigin.bounds.height)
                .coerceAtLeast(1f)
            val sourceEdge = sqrt(sourceArea)
            // The floor keeps the peak edge above the source edge even when the viewport is zero
            // or smaller than the card.
            val peakArea = (viewport.width * viewport.height)
                .coerceAtLeast(sourceEdge * sourceEdge + 1f)
            val peakEdge = sqrt(peakArea)
            // This bounds is the animated overlay rectangle, not the card's own bounds field.
            val targetEdge = sqrt((bounds.width * bounds.height).coerceAtLeast(0f))
            // 按边长在源卡片与整屏之间的进度线性缩小圆角；到达整屏时圆角为零。
            val opening = ((targetEdge - sourceEdge) / (peakEdge - sourceEdge).coerceAtLeast(1f)).coerceIn(0f, 1f)
            val opacity = 1f - opening
            val radius = cornerRadiusPx * opacity
            path.reset()
            path.addRoundRect(RoundRect(bounds, radius, radius))
            this@SharedMediaOrigin.observer?.invoke(SharedTransitionFrame(key, bounds, radius))
            return path
        }
    }

}

/*
 * Lets pages record the artwork they show as a recent backdrop, repaint that frame on other pages,
 * and cover backdrops with a configurable mask. A page gets a callback from
 * rememberRecentBackdropRecorder that hands each artwork, with its entry and matching source, to
 * the RecentBackdropState from LocalRecentBackdrop. RetainedPageBackdrop later reads that state's
 * frame, draws it over the theme background and layers BackgroundMask on top. BackgroundMask takes
 * its wash and band strengths from AppSettings through BackgroundMaskPolicy, and composition
 * locals can override its base colour or mark the settings screen.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.testTag
import io.github.dalranor.sunnytv.core.model.AppSettings
import io.github.dalranor.sunnytv.core.model.Artwork
import io.github.dalranor.sunnytv.core.model.BackgroundMaskPolicy
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.feature.AppModel
import io.github.dalranor.sunnytv.feature.Route
import java.security.MessageDigest

/**
 * Defaults to null, so without a provider the recorder's safe call skips recording.
 */
internal val LocalRecentBackdrop = staticCompositionLocalOf<RecentBackdropState?> { null }

/** Overrides the base colour of [BackgroundMask]; null picks one from the theme background. */
internal val LocalBackgroundMaskBase = staticCompositionLocalOf<Color?> { null }

/** Whether the background belongs to the settings screen; passed to [BackgroundMaskPolicy.overall]. */
internal val LocalSettingsBackground = staticCompositionLocalOf { false }

/**
 * Each field is prefixed with its length before joining, so different splits never give the same
 * text: "ab" then "c" encodes as "2:ab1:c", while "a" then "bc" encodes as "1:a2:bc".
 */
internal fun backdropSourceIdentity(source: SourceConfig): String {
    val encoded = listOf(
        source.id,
        source.kind.name,
        source.embyProfile.name,
        source.baseUrl,
        source.userId,
        source.username,
        source.serverId,
    ).joinToString("") { "${it.length}:$it" }
    val digest = MessageDigest.getInstance("SHA-256").digest(encoded.toByteArray(Charsets.UTF_8))
    // Formats each of the 32 digest bytes as two lowercase hex digits, with negative bytes as
    // unsigned, giving a 64-character key.
    return digest.joinToString("") { "%02x".format(it) }
}

/** Whether the route paints its own media backdrop (home, library and detail pages). */
internal fun ownsMediaBackdrop(route: Route): Boolean =
    route == Route.Home || route is Route.Library || route is Route.Detail

/**
 * Returns a callback that records only while the page is active (unless requirePageActive is
 * false), the entry is non-null and a configured source has the entry's sourceId.
 */
@Composable
internal fun rememberRecentBackdropRecorder(
    entry: MediaEntry?,
    requirePageActive: Boolean = true,
): (Artwork) -> Unit {
    val model = LocalAppModel.current
    val recent = LocalRecentBackdrop.current
    val currentEntry = rememberUpdatedState(entry)
    // Takes the first source whose id matches; a null entry matches no source.
    val currentSource = rememberUpdatedState(model.sources.firstOrNull { it.id == entry?.sourceId })
    val pageActive = !requirePageActive || LocalPageActive.current
    val active = rememberUpdatedState(pageActive)
    // Keyed only on the state, so callers keep one stable lambda while the rememberUpdatedState
    // holders give it the latest entry, source and activity.
    return remember(recent) {
        { art: Artwork ->
            val activeEntry = currentEntry.value
            val activeSource = currentSource.value
            if (active.value && activeEntry != null && activeSource != null) {
                recent?.record(activeEntry, art, activeSource)
            }
        }
    }
}

/**
 * The local override wins; otherwise a theme background with luminance below 0.3 gets a black mask
 * and a lighter one gets white.
 */
@Composable
internal fun backgroundMaskColor(): Color =
    LocalBackgroundMaskBase.current
        ?: if (SunnyColors.background.luminance() < 0.3f) Color.Black else Color.White

@Composable
internal fun BackgroundMask(
    settings: AppSettings,
    modifier: Modifier = Modifier,
    base: Color = backgroundMaskColor(),
    bottomGuard: ClosedFloatingPointRange<Float>? = null,
    collapse: () -> Float = { 0f },
) {
    val isSettings = LocalSettingsBackground.current
    val overall = BackgroundMaskPolicy.overall(settings, isSettings)
    val topOpacity = BackgroundMaskPolicy.fraction(settings.backgroundTopOpacity, 0.55f)
    val topWidth = BackgroundMaskPolicy.fraction(settings.backgroundTopWidth, 0.20f)
    val bottomOpacity = BackgroundMaskPolicy.fraction(settings.backgroundBottomOpacity, 0.70f)
    val bottomWidth = BackgroundMaskPolicy.fraction(settings.backgroundBottomWidth, 0.30f)
    Canvas(
        modifier = modifier.fillMaxSize().testTag("background:mask"),
    ) {
        // Uniform wash over the whole canvas; it is skipped at zero strength.
        if (overall > 0f) drawRect(base.copy(alpha = overall))
        // Draws a band of extent times the height with 9 stops at steps of 1/8; at height 1080 and
        // extent 0.30 the bottom band is 324 px tall, starting at 756.
        fun edge(alpha: Float, extent: Float, bottom: Boolean) {
            // Zero strength or zero extent draws nothing, so no zero-height gradient is built.
            if (alpha == 0f || extent == 0f) return
            val bandHeight = size.height * extent
            val top = if (bottom) size.height - bandHeight else 0f
            // The bottom band mirrors the alpha so it is strongest at the screen edge.
            val stops = (0..8).map { index ->
                val linear = index / 8f
                // Only the alpha sample is flipped; the stop location stays linear from the band's
                // top.
                val position = if (bottom) 1f - linear else linear
                linear to base.copy(alpha = BackgroundMaskPolicy.edgeAlpha(position, 1f, alpha))
            }.toTypedArray()
            drawRect(
                brush = Brush.verticalGradient(*stops, startY = top, endY = top + bandHeight),
                topLeft = Offset(0f, top),
                size = Size(size.width, bandHeight),
            )
        }
        edge(topOpacity, topWidth, bottom = false)

        // Without a guard range or collapse the bottom band is a fixed edge; otherwise it is placed
        // from the guard range (or the scrolling policy) shifted by the collapse progress.
        val collapseProgress = BackgroundMaskPolicy.fraction(collapse())
        if (bottomGuard == null && collapseProgress == 0f) {
            edge(bottomOpacity, bottomWidth, bottom = true)
        } else if (bottomOpacity > 0f) {
            // Guard bounds are fractions of the height, and the collapse value moves them up: a
            // guard of 0.6 to 0.9 with collapse 0.2 gives 0.4 to 0.7, or 432 to 756 px at height
            // 1080.
            val end = bottomGuard?.endInclusive?.minus(collapseProgress)
                ?: BackgroundMaskPolicy.scrollingBottomEnd(bottomWidth, collapseProgress)
            val start = bottomGuard?.start?.minus(collapseProgress)
                ?: (end - BackgroundMaskPolicy.scrollingBottomWidth(bottomWidth))
            // With no size given, the rect covers the whole canvas and the gradient clamps, so
            // rows above start take the first stop's colour and rows below end take the last.
            drawRect(
                brush = Brush.verticalGradient(
                    *(0..16).map { index ->
                        val position = index / 16f
                        position to base.copy(
                            alpha = BackgroundMaskPolicy.edgeAlpha(1f - position, 1f, bottomOpacity),
                        )
                    }.toTypedArray(),
                    startY = start * size.height,
                    endY = end * size.height,
                ),
            )
        }
    }
}

/**
 * Fills the page with the theme background and, when retaining is enabled and the frame still
 * belongs to a configured source, draws the last recorded backdrop frame under the mask.
 */
@Composable
internal fun RetainedPageBackdrop(
    state: RecentBackdropState,
    modifier: Modifier = Modifier,
) {
    val model = LocalAppModel.current
    // Keeps the frame only while retaining is on and some configured source still accepts it;
    // otherwise only the plain background is painted.
    val frame = state.frame?.takeIf { retained ->
        model.settings.retainRecentBackdrop && model.sources.any(retained::belongsTo)
    }
    val isPortrait = bannerViewportPortrait()
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("background:retained")
            .captureButtonSceneBackdrop()
            .background(SunnyColors.background),
        contentAlignment = Alignment.TopStart,
    ) {
        if (frame != null) {
            BannerArtworkView(
                item = frame.entry(),
                candidates = listOf(frame.art),
                portrait = isPortrait,
                modifier = Modifier.fillMaxSize(),
                widthPx = 1920,
                background = true,
            )
            // Drawn after the artwork so the mask layers above the image.
            BackgroundMask(model.settings)
        }
    }
}

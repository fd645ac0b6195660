/*
 * Renders one hero-strip entry of a lazy row by index. Each entry is a fixed-width column that
 * animates when it appears, moves or disappears. The column holds a focusable tile showing the
 * entry's banner artwork. Clicking the tile runs a HeroStripTapAction built from the navigation
 * list, the clicked entry and the caller's state holders for direction, left travel and the choose
 * callback. The action reads those holders when it runs, so it sees their latest values.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.feature.AppModel

/**
 * items is the list drawn by index, while navItems is the list handed to the tap action; the two
 * are separate parameters and need not be the same list.
 */
internal class StripItemContent(
    private val items: List<MediaEntry>,
    private val stripWidth: Dp,
    private val motion: MotionTokens,
    private val id: String,
    private val side: Dp,
    private val leftTravelState: MutableIntState,
    private val chooseState: State<(MediaEntry) -> Unit>,
    private val navItems: List<MediaEntry>,
    private val directionState: MutableIntState,
    private val portrait: Boolean,
    private val model: AppModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, otherwise this lookup throws.
        val item = items[index]
        Column(
            modifier = with(scope) {
                // The width is fixed to stripWidth, while the tile height is side. Insertion and
                // removal both use motion.fade(300), so appearing and vanishing entries fade
                // alike. Reordering uses motion's spring.
                Modifier
                    .width(stripWidth)
                    .animateItem(
                        fadeInSpec = motion.fade(300),
                        placementSpec = motion.spring(),
                        fadeOutSpec = motion.fade(300),
                    )
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Joins the strip id and the entry key, for example id "home" and key "42" give
            // "home:strip:42". The result is unique per entry only while keys are unique within
            // the strip.
            val heroStripTileId = "$id:strip:${item.key}"
            // The tap action keeps the state holders and reads them when it runs.
            val tap = remember(leftTravelState, chooseState, navItems, item) {
                HeroStripTapAction(
                    items = navItems,
                    selected = item,
                    direction = directionState,
                    leftTravel = leftTravelState,
                    choose = chooseState,
                )
            }
            FocusTile(
                id = heroStripTileId,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(side)
                    .focusProperties(HeroStripFocusProperties),
                shape = sunnyShape(13.dp),
                onClick = tap,
            ) {
                val media = item
                // Draws the same artwork as FocusTileContent: the banner fills the tile, is
                // requested at widthPx 320, and takes its candidates from rotatingHeroCardsArtwork
                // for this strip id and orientation.
                BannerArtworkView(
                    item = media,
                    candidates = rotatingHeroCardsArtwork(id, portrait, model, media),
                    portrait = portrait,
                    modifier = Modifier.fillMaxSize(),
                    widthPx = 320,
                )
            }
        }
    }
}

/*
 * Lays out the media detail page inside a constrained box, sizing its parts from the box's
 * measured height and width. It sizes the poster, picks a compact similar-items layout on short
 * screens and clamps the info column width. It also builds a scroll-fraction function that a
 * backdrop reads. Everything else it receives is passed unchanged to MediaDetailList, which is
 * wrapped in StableVerticalViewport. The backdrop and the list share the same LazyListState, so
 * the backdrop follows the list's scrolling.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import io.github.dalranor.sunnytv.core.model.BannerScrollTracker
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.MediaFormatBadge
import io.github.dalranor.sunnytv.core.model.MediaPerson
import io.github.dalranor.sunnytv.core.model.MediaVersion
import io.github.dalranor.sunnytv.feature.AppModel
import kotlinx.coroutines.CoroutineScope

internal class MediaDetailContentBoxWithConstraints(
  private val list: LazyListState,
  private val bannerPosition: BannerScrollTracker,
  private val item: MediaEntry,
  private val initial: MediaEntry,
  private val contentMoving: MutableState<Boolean>,
  private val headerFormats: List<MediaFormatBadge>,
  private val bridge: NavigationBridge,
  private val lowerTarget: String,
  private val scope: CoroutineScope,
  private val motion: MotionTokens,
  private val lowerContentFocus: FocusRequester,
  private val entryActionFocus: FocusRequester,
  private val onPlay: (MediaEntry, Boolean) -> Unit,
  private val panel: MutableState<String>,
  private val model: AppModel,
  private val episodic: Boolean,
  private val subtitlePreference: String,
  private val entryActionId: String,
  private val versions: List<MediaVersion>,
  private val upToActions: Modifier,
  private val version: MediaVersion?,
  private val children: List<MediaEntry>,
  private val episodeLayout: String?,
  private val numberColumns: Int,
  private val childSelected: MutableIntState,
  private val people: List<MediaPerson>,
  private val similarIndex: Int,
  private val similar: List<MediaEntry>,
  private val similarEntryFocus: FocusRequester,
  private val peopleEntryFocus: FocusRequester,
  private val detailRowGutter: Float,
) : @Composable (BoxWithConstraintsScope) -> Unit {
  @Composable
  override fun invoke(boxScope: BoxWithConstraintsScope) {
    val density = LocalDensity.current
    // Clamped to at least one pixel, so the height handed to the banner tracker stays positive
    // even when the box measures zero high.
    val heightPx = with(density) { boxScope.maxHeight.toPx().coerceAtLeast(1f) }
    val portraitPoster =
      isPortrait(LocalConfiguration.current)
    val posterTop = 12.dp
    // The poster gets 47% of the box height, minus its 12dp top offset and the focus shadow
    // gutter, and never goes below zero. For example, a 600dp box gives 282dp, minus 12dp, minus
    // the gutter.
    val posterHeight =
      (boxScope.maxHeight * 0.47f -
        posterTop -
        focusShadowTopGutter)
        .coerceAtLeast(0.dp)
    // Boxes shorter than 400dp switch the similar-items section of the list to its compact form.
    val compactSimilar = boxScope.maxHeight < 400.dp
    // The lambda is remembered per list, tracker and height, and it reads the list state only when
    // called. The backdrop therefore gets a current value on each read without this function
    // building a new lambda. Visible item sizes are fed to the tracker before the fraction is
    // asked for, so the tracker knows the rows scrolled past.
    val scrollFraction =
      remember(list, bannerPosition, heightPx) {
        {
          val layout = list.layoutInfo
          layout.visibleItemsInfo.forEach { bannerPosition.measure(it.index, it.size) }
          bannerPosition.fraction(
            list.firstVisibleItemIndex,
            list.firstVisibleItemScrollOffset,
            layout.mainAxisItemSpacing,
            heightPx,
          )
        }
      }
    MediaDetailBackdrop(item, initial, portraitPoster, scrollFraction)
    // The info column is 284dp when compact and 360dp otherwise. It never exceeds the box width
    // less the side padding on both sides, and never goes below zero.
    val infoWidth =
      minOf(
        if (LocalCompact.current) 284.dp else 360.dp,
        (boxScope.maxWidth - pageSidePadding * 2).coerceAtLeast(0.dp),
      )
    // The moving flag is passed as a lambda so the viewport reads the current value of
    // contentMoving each time it checks.
    StableVerticalViewport(
      moving = { contentMoving.value },
      topInset = 0.dp,
      content =
        MediaDetailList(
          list,
          posterTop,
          posterHeight,
          compactSimilar,
          item,
          headerFormats,
          bridge,
          lowerTarget,
          contentMoving,
          scope,
          motion,
          lowerContentFocus,
          entryActionFocus,
          onPlay,
          panel,
          model,
          episodic,
          subtitlePreference,
          entryActionId,
          versions,
          upToActions,
          infoWidth,
          version,
          children,
          episodeLayout,
          numberColumns,
          childSelected,
          people,
          similarIndex,
          similar,
          similarEntryFocus,
          peopleEntryFocus,
          detailRowGutter,
        ),
    )
  }
}

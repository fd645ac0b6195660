/*
 * Picks up to 7 hero (featured) entries and publishes them to the shared AppModel, or keeps the
 * previous ones when the new load fails. It first gathers entries from the model's feeds, then
 * fetches artwork for them source by source, and then warms that artwork. Next it checks for
 * cancellation and drops the result if the sources, the active source or the hero settings changed
 * while it ran. Only after that does it write heroCandidates, seenHero and errors.
 */
package io.github.dalranor.sunnytv.feature

import io.github.dalranor.sunnytv.core.model.AppSettings
import io.github.dalranor.sunnytv.core.model.HomePresentationPolicy
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.SourceConfig

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withPermit

internal class HeroLoad(
    private val preferences: AppSettings,
    private val currentSources: List<SourceConfig>,
    private val model: AppModel,
    private val currentSourceId: String,
    private val libraries: List<MediaEntry>,
    private val manual: Boolean,
) {
    suspend operator fun invoke() {
        // When heroMode is not "random", each source gives its resume or latest feed,
        // HomePresentationPolicy.entries filters the items, and the first 7 are kept. In "random"
        // mode, each library's latest row is fetched at the same time and shuffled, then the rows
        // are read in turn by index: rows [a1,a2] and [b1] give a?, b1, a?. Duplicate keys are
        // removed, unseen entries come first and seen ones last, and 7 are taken.
        val hero = if (preferences.heroMode != "random") currentSources
            .flatMap {
                val fd = model.feeds[it.id]; (if (preferences.heroMode == "resume") fd?.resume else fd?.latest)
                    ?: emptyList()
            }
            .let { HomePresentationPolicy.entries(it, currentSources.map(SourceConfig::id).toSet()) }.take(7)
        else coroutineScope { libraries
            .map { library -> async { model.feeds[library.sourceId]?.latest ?: emptyList() } }.awaitAll() }
            .map { it.shuffled() }.let { rows -> (0 until 7).flatMap { index -> rows.mapNotNull { it.getOrNull(index) } } }
            .distinctBy { it.key }
            .let { items -> items.filterNot { it.key in model.seenHero } + items.filter { it.key in model.seenHero } }.take(7)
        val feeds = currentSources.mapNotNull { model.feeds[it.id] }
        val unavailable = HomePresentationPolicy.heroRowUnavailable(preferences.heroMode, feeds)
        // The sources are enriched one after another, each while holding a permit from
        // artworkFeedSlots, and each gets only its own hero entries.
        val enriched = currentSources.flatMap { source ->
            model.artworkFeedSlots.withPermit {
                model.app.media(source).homeArtwork(hero.filter { it.sourceId == source.id })
            }
        }
        model.warmHomeArtwork(enriched, currentSources, preferences)
        // A cancelled load throws here instead of overwriting newer state.
        coroutineContext.ensureActive()
        // preferences is a snapshot taken before the load, so a change to any hero setting means
        // this result is out of date.
        if (!HomePresentationPolicy.acceptsResult(currentSources, model.sources, currentSourceId, model.activeSourceId) ||
            model.settings.heroMode != preferences.heroMode ||
            model.settings.heroLibraryKeys != preferences.heroLibraryKeys ||
            model.settings.heroLimitedSourceIds != preferences.heroLimitedSourceIds) return
        // An empty result keeps the earlier candidates when the row is reported unavailable, or in
        // random mode with libraries selected.
        if (enriched.isEmpty() && model.heroCandidates.isNotEmpty() &&
            (unavailable || (preferences.heroMode == "random" && libraries.isNotEmpty()))
        ) { model.errors["hero"] = "推荐暂时不可用，保留上次海报"; return }
        model.heroCandidates = enriched; model.seenHero += model.heroCandidates.map { it.key }
        // Trims seenHero from its front until at most 240 keys remain.
        while (model.seenHero.size > 240) model.seenHero.remove(model.seenHero.first())
        if (model.heroCandidates.isEmpty()) model.errors["hero"] = "所选媒体库暂时没有可用推荐"
        // Only manual loads bump heroRevision.
        if (manual) model.heroRevision++
        model.activeEmbySources().forEach { source ->
            model.cacheHome(source)
        }
    }
}

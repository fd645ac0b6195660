package io.github.dalranor.sunnytv.feature

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.github.dalranor.sunnytv.SunnyApp
import io.github.dalranor.sunnytv.core.model.AppSettings
import io.github.dalranor.sunnytv.core.model.ArtworkRequestPolicy
import io.github.dalranor.sunnytv.core.model.AudioPreference
import io.github.dalranor.sunnytv.core.model.BannerArtworkPolicy
import io.github.dalranor.sunnytv.core.model.EmbyProfile
import io.github.dalranor.sunnytv.core.model.HeroLibraryPolicy
import io.github.dalranor.sunnytv.core.model.HomeFeed
import io.github.dalranor.sunnytv.core.model.MediaDeletionPolicy
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.MediaPage
import io.github.dalranor.sunnytv.core.model.MediaPerson
import io.github.dalranor.sunnytv.core.model.MediaVersion
import io.github.dalranor.sunnytv.core.model.PlaybackRequest
import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.core.model.SourceKind
import io.github.dalranor.sunnytv.core.model.SubtitlePreference
import io.github.dalranor.sunnytv.core.network.safeError
import io.github.dalranor.sunnytv.core.playback.PlaybackReporter
import io.github.dalranor.sunnytv.core.storage.StartupCache
import io.github.dalranor.sunnytv.feature.addDavSelection as addDavSelectionTask
import io.github.dalranor.sunnytv.source.MediaSource
import io.github.dalranor.sunnytv.source.clouddrive.DavFolderBrowser
import io.github.dalranor.sunnytv.source.iptv.LiveTvSource
import io.github.dalranor.sunnytv.source.iptv.TvChannel
import io.github.dalranor.sunnytv.source.iptv.TvPlaylistRefresh
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

private val videoLibraryTypes = setOf("", "movies", "tvshows", "homevideos", "mixed", "boxsets")

/**
 * Folder keys include sourceId, so one path on two sources stays distinct.
 */
internal fun key(route: Route): String = when (route) {
    is Route.Library -> "lib:${route.item.key}"
    is Route.Detail -> "detail:${route.item.key}"
    is Route.Folder -> "dav:${route.sourceId}:${route.path}"
    else -> route::class.java.simpleName
}

/**
 * The view model behind every screen: the sources and settings, where the user is, what has been
 * loaded for each page, and the actions the screens call. Work runs in viewModelScope; each load
 * is keyed, so a newer load of the same key replaces an older one.
 */
class AppModel(application: Application) : AndroidViewModel(application) {
    val app = application as SunnyApp

    var sources by mutableStateOf(emptyList<SourceConfig>())
    var settings by mutableStateOf(AppSettings())
    var route by mutableStateOf<Route>(Route.Home)
        private set
    private val backStack = ArrayList<Route>()
    var busy by mutableStateOf(false)
    var message by mutableStateOf("")
    val errors = mutableStateMapOf<String, String>()
    val loading = mutableStateMapOf<String, Boolean>()
    internal val loads = mutableMapOf<String, Job>()

    val feeds = mutableStateMapOf<String, HomeFeed>()
    val pages = mutableStateMapOf<String, MediaPage>()
    val details = mutableStateMapOf<String, MediaEntry>()
    val children = mutableStateMapOf<String, List<MediaEntry>>()
    val similar = mutableStateMapOf<String, List<MediaEntry>>()
    val personWorks = mutableStateMapOf<String, MediaPage>()
    val tvChannels = mutableStateMapOf<String, List<TvChannel>>()
    /** When each live TV list was last loaded or tried, so a cached list is refreshed only when due. */
    private val tvRefresh = TvPlaylistRefresh()
    val selectedVersion = mutableStateMapOf<String, String>()
    val focusMemory = mutableMapOf<String, String>()

    var heroCandidates by mutableStateOf(emptyList<MediaEntry>())
    val seenHero = LinkedHashSet<String>()
    var heroRevision by mutableIntStateOf(0)
    val carouselRevision = mutableStateMapOf<String, Int>()
    var carouselRefreshing by mutableStateOf(false)

    var actionTarget by mutableStateOf<MediaEntry?>(null)
    var pendingDelete by mutableStateOf<MediaEntry?>(null)
    var deletingItemKey by mutableStateOf<String?>(null)
    var removingSources by mutableStateOf(false)
    var mediaFormatPreload by mutableStateOf<MediaFormatPreloadStatus?>(null)
    var mediaFormatPreloadInBackground = false

    /** Caps concurrent hero and artwork fetches. */
    internal val artworkFeedSlots = Semaphore(3)
    /** True once the stored sources were read, so a failed read is never written back over them. */
    internal var restoreSources = false
    private var foreground = true
    /** The connection or playback start that busy stands for, which Back may cancel. */
    private var busyJob: Job? = null
    private val preloadAttempts = mutableSetOf<String>()

    /** The media server the home screen shows: the chosen one while it exists, else the first. */
    val activeSourceId: String
        get() = sources.filter { it.isMediaServer }
            .let { servers -> servers.firstOrNull { it.id == settings.primarySourceId } ?: servers.firstOrNull() }
            ?.id.orEmpty()

    init {
        viewModelScope.launch {
            val (stored, storedSettings) = withContext(Dispatchers.IO) { loadSources() to app.store.settings() }
            sources = stored
            settings = storedSettings
            restoreSources = true
            showSnapshots()
            refresh()
        }
    }

    fun activeEmbySources(): List<SourceConfig> = sources.filter { it.isMediaServer && it.id == activeSourceId }

    internal fun mediaSource(entry: MediaEntry): MediaSource = app.media(sourceOf(entry))

    private fun sourceOf(entry: MediaEntry): SourceConfig =
        sources.firstOrNull { it.id == entry.sourceId } ?: throw IllegalArgumentException("来源已移除")

    // Navigation

    fun navigate(target: Route, singleTop: Boolean = false) {
        if (target == route) return
        menuPage = null
        // A page opened afresh (not a tab) starts on its entry tile, not on what it remembered.
        if (singleTop) backStack.clear() else backStack += route.also { focusMemory.remove(key(target)) }
        route = target
    }

    /** The page the menu key opened last; it takes focus from the navigation as a tile's page does. */
    private var menuPage: Route? = null

    /** Whether the page shown was opened from another page's tile (or by the menu key) rather than from the navigation. */
    val openedFromPage: Boolean get() = backStack.isNotEmpty() || menuPage == route

    /** Steps back one page; false at home with nothing behind, where BackExitPolicy decides. */
    fun back(): Boolean {
        route = backStack.removeLastOrNull() ?: if (route != Route.Home) Route.Home else return false
        return true
    }

    fun openSettingsFromMenu() {
        navigate(Route.Settings, singleTop = true)
        menuPage = route
    }

    /** Opens a folder-like entry: a series or season as its detail page, anything else as a library. */
    fun open(entry: MediaEntry) =
        navigate(if (entry.type in setOf("Series", "Season", "BoxSet")) Route.Detail(entry) else Route.Library(entry))

    fun rememberFocus(page: String, id: String) {
        focusMemory[page] = id
    }

    @JvmName("showMessage")
    fun setMessage(text: String) {
        message = text
    }

    fun cancelBusy() {
        busyJob?.cancel()
        busy = false
    }

    // Sources

    fun addSource(
        kind: SourceKind,
        name: String,
        base: String,
        user: String,
        password: String,
        onSuccess: () -> Unit,
        profile: EmbyProfile? = null,
    ): Job? {
        if (busy) return null
        busy = true
        return viewModelScope.launch { addSourceTask(kind, name, base, user, password, profile, onSuccess) }.also { busyJob = it }
    }

    fun updateSource(id: String, name: String, base: String, user: String, password: String?, onSuccess: () -> Unit): Job? {
        if (busy) return null
        val original = sources.firstOrNull { it.id == id } ?: return null
        busy = true
        return viewModelScope.launch { SourceUpdateTask(original, name, base, user, password, this@AppModel, id, onSuccess)(this) }
            .also { busyJob = it }
    }

    fun removeSource(id: String) {
        val updated = sources.filterNot { it.id == id }
        if (updated.size == sources.size) return
        removingSources = true
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    sources.firstOrNull { it.id == id }?.let { confirmDeleteConfig(it) }
                    removeSourceUpdate(updated, id)
                    app.mediaFormats.removeSource(id)
                }
                sources = updated
                clearSourceState(id)
                settings = settings.copy(
                    primarySourceId = settings.primarySourceId.takeUnless { it == id }.orEmpty(),
                    heroLimitedSourceIds = settings.heroLimitedSourceIds - id,
                    heroCustomSourceIds = settings.heroCustomSourceIds - id,
                )
                withContext(Dispatchers.IO) { removeSourceSettings() }
                refresh()
            } catch (error: Exception) {
                message = safeError(error)
            } finally {
                removingSources = false
            }
        }
    }

    fun resetSources() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { resetSourcesStorage() }
            sources = emptyList()
            feeds.clear(); pages.clear(); details.clear(); children.clear(); tvChannels.clear(); tvRefresh.clear()
            heroCandidates = emptyList()
        }
    }

    /** Signs in to a CloudDrive2 server and returns a browser of its folders. */
    suspend fun openDavBrowser(name: String, address: String, user: String, password: String): DavFolderBrowser =
        DavFolderBrowser.connection(name, address, user, password, app.http)

    /** Adds a chosen folder of a CloudDrive2 server as a source of its own. */
    fun addDavSelection(config: SourceConfig, onSuccess: () -> Unit): Job? {
        if (busy) return null
        busy = true
        return viewModelScope.launch {
            try {
                addDavSelectionTask(config, onSuccess)
            } catch (error: Exception) {
                message = safeError(error)
            } finally {
                busy = false
            }
        }.also { busyJob = it }
    }

    /** Drops everything loaded for a source, after it changed or went. */
    fun clearSourceState(id: String) {
        feeds.remove(id)
        tvChannels.remove(id)
        tvRefresh.remove(id)
        listOf(pages, details, children, similar, personWorks).forEach { map -> map.keys.removeAll { it.contains("$id:") } }
        heroCandidates = heroCandidates.filterNot { it.sourceId == id }
        app.artworkTints.removeSource(id)
    }

    /** Forgets what was built and cached for a source's old connection. */
    internal suspend fun forgetSourceConnection(original: SourceConfig) {
        invalidateUpdatedSource(original)
        confirmDeleteConfig(original)
    }

    /** Called on IO after a source is added: keeps the choice of primary source. */
    internal suspend fun refreshAfterAdd() {
        saveSettings()
    }

    fun rememberTvChannels(sourceId: String, channels: List<TvChannel>) {
        tvChannels[sourceId] = channels
        tvRefresh.succeeded(sourceId, SystemClock.elapsedRealtime())
    }

    fun loadTvChannels(sourceId: String, force: Boolean = false) {
        val source = sources.firstOrNull { it.id == sourceId && it.kind == SourceKind.IPTV } ?: return
        val now = SystemClock.elapsedRealtime()
        if (!force && !tvRefresh.due(sourceId, tvChannels[sourceId] != null, now)) return
        tvRefresh.attempted(sourceId, now)
        launchLoad("tv:$sourceId") { rememberTvChannels(sourceId, LiveTvSource(source, app.http).channels()) }
    }

    // Settings

    /** Applies settings at once; [persist] false leaves the store alone (a slider still moving). */
    fun saveSettings(value: AppSettings, persist: Boolean = true) {
        settings = value
        if (persist) viewModelScope.launch(Dispatchers.IO) { saveSettings() }
    }

    fun heroUsesAllLibraries(): Boolean = HeroLibraryPolicy.usesAll(settings, activeSourceId)

    fun setHeroAllLibraries(enabled: Boolean) {
        val libraries = feeds[activeSourceId]?.libraries.orEmpty().map { it.key }.toSet()
        saveSettings(HeroLibraryPolicy.setAll(settings, activeSourceId, enabled, libraries))
        loadHero(manual = true)
    }

    // Home

    /** Loads the home feed of the active media server, then its hero and format badges. */
    fun refresh() {
        activeEmbySources().forEach { source ->
            launchLoad("home:${source.id}") {
                val feed = app.media(source).home()
                feeds[source.id] = feed
                withContext(Dispatchers.IO) {
                    app.mediaFormats.ingest(source, feed.resume + feed.latest + feed.nextUp, app.mediaFormats.generation)
                }
                loadHero(manual = false)
                preloadMediaFormats(source, feed.libraries)
            }
        }
    }

    fun loadHero(manual: Boolean) {
        val current = activeEmbySources()
        if (current.isEmpty()) return
        val libraries = current.flatMap { feeds[it.id]?.libraries.orEmpty() }
            .filter { it.collectionType in videoLibraryTypes }
            .filter { HeroLibraryPolicy.usesAll(settings, it.sourceId) || it.key in settings.heroLibraryKeys }
        launchLoad("hero") { HeroLoad(settings, current, this@AppModel, activeSourceId, libraries, manual)() }
    }

    /** Writes what the home screen shows now, so the next start can show it at once. */
    fun cacheHome(source: SourceConfig) {
        val feed = feeds[source.id] ?: return
        val generation = app.startup.generation
        val shelves = pages.filterKeys { it.startsWith("lib:${source.id}:") }.mapValues { it.value.items }
        val hero = heroCandidates.filter { it.sourceId == source.id }
        viewModelScope.launch(Dispatchers.IO) {
            writeStartupCache(source, StartupCache.Snapshot(feed, shelves, hero, settings.heroMode), generation)
        }
    }

    private suspend fun showSnapshots() {
        withContext(Dispatchers.IO) { loadSnapshots() }.forEach { (source, snapshot) ->
            if (feeds[source.id] == null) feeds[source.id] = snapshot.feed
            if (heroCandidates.isEmpty() && snapshot.heroMode == settings.heroMode) heroCandidates = snapshot.hero
        }
    }

    /** Warms hero artwork in the background while home is not on screen. */
    fun warmHomeArtwork(entries: List<MediaEntry>, current: List<SourceConfig>, preferences: AppSettings) {
        val requests = entries.mapNotNull { entry ->
            val art = BannerArtworkPolicy.home(entry, portrait = false).firstOrNull() ?: return@mapNotNull null
            val size = ArtworkRequestPolicy.bannerCropSize(1280, 1920, 1080, portrait = false, lean = false)
            ArtworkWarmRequest(entry, art, size.width, size.height, size.serverWidth,
                BannerArtworkPolicy.cropCacheKey(entry.sourceId, art, size, portrait = false))
        }
        if (requests.isEmpty() || app.lean(preferences)) return
        viewModelScope.launch { warmHomeArtworkJob(requests, current, this@AppModel) }
    }

    fun warmHomeArtworkHidden(): Boolean = route != Route.Home || !foreground

    fun refreshLibraryCarousel(library: MediaEntry) {
        carouselRefreshing = true
        val job = viewModelScope.launch {
            val samples = loadHeroSamples(listOf(library)).flatten()
            if (samples.isNotEmpty()) pages["carousel:${library.key}"] = MediaPage(samples, samples.size)
        }
        viewModelScope.launch { refreshLibraryCarousel(listOf(job), library) }
    }

    private fun preloadMediaFormats(source: SourceConfig, libraries: List<MediaEntry>) {
        if (!settings.mediaBadgesEnabled || !app.media(source).supportsMediaFormatPreload) return
        val opened = route as? Route.Library
        val ordered = libraries.sortedWith(PreloadMediaFormatsComparator<MediaEntry>(opened))
        viewModelScope.launch {
            flowOf(ordered).collect(MediaFormatPreloadCollector(this@AppModel, source, preloadAttempts))
        }
    }

    // Libraries, details, search

    /** Loads the next page of a library, or its first page again when reset. */
    fun loadLibrary(library: MediaEntry, sort: String = "DateCreated", reset: Boolean = false, ascending: Boolean = sort == "SortName") {
        val key = libraryKey(library, sort, ascending)
        val start = if (reset) 0 else pages[key]?.items?.size ?: 0
        if (!reset && pages[key]?.let { it.items.size >= it.total } == true) return
        launchLoad(key) {
            val page = mediaSource(library).library(library.id, start = start, sort = sort, ascending = ascending,
                mixed = library.collectionType in setOf("", "mixed"))
            val before = if (reset) emptyList() else pages[key]?.items.orEmpty()
            pages[key] = MediaPage((before + page.items).distinctBy { it.key }, page.total)
        }
    }

    fun libraryKey(library: MediaEntry, sort: String, ascending: Boolean) = "lib:${library.key}:$sort:$ascending"

    fun loadLibraryFolders(library: MediaEntry, force: Boolean = false) {
        val key = "folders:${library.key}"
        if (!force && pages[key] != null) return
        launchLoad(key) { pages[key] = mediaSource(library).library(library.id, foldersOnly = true, sort = "SortName") }
    }

    fun loadDetail(entry: MediaEntry) {
        launchLoad("detail:${entry.key}") {
            val source = mediaSource(entry)
            val item = source.item(entry.id)
            details[entry.key] = item
            if (item.isFolder) children[entry.key] = source.children(item)
            runCatching { loadSimilarEntry(entry, source) }
        }
    }

    /** Loads a person's details; an entry made from a cast member with no id is looked up by name. */
    fun loadPerson(entry: MediaEntry) {
        launchLoad("person:${entry.key}") {
            val byId = entry.id.takeUnless { it.startsWith("person:") }.orEmpty()
            mediaSource(entry).person(entry.title, byId)?.let { details[entry.key] = it.copy(sourceId = entry.sourceId) }
        }
    }

    /** Loads the first page of a person's works, or the next one when appending. */
    fun loadPersonWorks(entry: MediaEntry, append: Boolean = false) {
        val key = "person-works:${entry.key}"
        val before = if (append) personWorks[entry.key]?.items.orEmpty() else emptyList()
        launchLoad(key) {
            val person = details[entry.key]
                ?: if (entry.id.startsWith("person:")) mediaSource(entry).person(entry.title) ?: entry else entry
            val page = mediaSource(entry).personWorks(person.id, start = before.size)
            personWorks[entry.key] = MediaPage((before + page.items).distinctBy { it.key }, page.total)
        }
    }

    /** Opens the page of a cast member shown on [backTarget]'s detail, among [contextualPeople]. */
    fun openPersonFromDetail(backTarget: MediaEntry, person: MediaPerson, contextualPeople: List<MediaPerson>) {
        val primary = person.primary ?: contextualPeople.firstOrNull { it.id == person.id && it.primary != null }?.primary
        navigate(Route.Detail(MediaEntry(id = person.id.ifBlank { "person:${person.name}" }, sourceId = backTarget.sourceId, title = person.name, type = "Person", primary = primary)))
    }

    /** The version an item plays from now on. */
    fun confirmMediaVersion(item: MediaEntry, version: MediaVersion) {
        selectedVersion[item.key] = version.id
    }

    /** The first episode of a series or season among the children loaded so far. */
    fun knownFirstEpisode(entry: MediaEntry): MediaEntry? {
        val loaded = children[entry.key].orEmpty()
        return loaded.firstOrNull { it.type == "Episode" } ?: loaded.firstOrNull { it.type == "Season" }?.let(::knownFirstEpisode)
    }

    fun search(query: String) {
        activeEmbySources().forEach { source ->
            val key = "search:${source.id}"
            if (query.isBlank()) {
                loads.remove(key)?.cancel(); pages.remove(key); errors.remove(key); loading.remove(key)
            } else {
                launchLoad(key) { searchInto(source, query, key) }
            }
        }
    }

    /** Entries already loaded anywhere, for local search. */
    fun knownEntries(includeUgreenRoutableFolders: Boolean = true): List<MediaEntry> =
        (feeds.values.flatMap { it.latest + it.resume + it.nextUp + if (includeUgreenRoutableFolders) it.libraries else emptyList() } +
            pages.values.flatMap { it.items } + details.values + children.values.flatten())
            .distinctBy { it.key }

    // Item actions

    fun canMarkPlayed(entry: MediaEntry) = sources.any { it.id == entry.sourceId && it.isMediaServer } && entry.type != "Person"

    fun canFavorite(entry: MediaEntry) =
        sources.any { it.id == entry.sourceId && it.isMediaServer } && entry.type in setOf("Movie", "Series", "Episode", "Video")

    fun canDelete(entry: MediaEntry) =
        sources.firstOrNull { it.id == entry.sourceId }?.let { MediaDeletionPolicy.allowed(it, entry) } == true

    fun toggleFavorite(entry: MediaEntry) = favorite(entry)

    fun favorite(entry: MediaEntry) {
        launchLoad("favorite:${entry.key}") { replace(mediaSource(entry).setFavorite(entry, !current(entry).favorite)) }
    }

    fun played(entry: MediaEntry) {
        launchLoad("played:${entry.key}") { replace(mediaSource(entry).setPlayed(entry, !current(entry).played)) }
    }

    fun showItemActions(entry: MediaEntry) {
        actionTarget = entry
    }

    fun dismissItemActions() {
        actionTarget = null
    }

    fun itemActions(entry: MediaEntry): List<MediaAction> {
        val source = sources.firstOrNull { it.id == entry.sourceId } ?: return emptyList()
        return buildList {
            if (source.supportsMetadataRefresh && entry.type != "CollectionFolder") add(MediaAction.REFRESH_METADATA)
            if (source.supportsMetadataRefresh && entry.type == "CollectionFolder") add(MediaAction.REFRESH_LIBRARY)
            if (canDelete(entry)) add(MediaAction.DELETE)
        }
    }

    fun runAction(action: MediaAction, entry: MediaEntry) {
        actionTarget = null
        when (action) {
            MediaAction.DELETE -> requestDelete(entry)
            MediaAction.REFRESH_METADATA, MediaAction.REFRESH_LIBRARY -> launchLoad("refresh:${entry.key}") {
                mediaSource(entry).refreshMetadata(entry.id, recursive = action == MediaAction.REFRESH_LIBRARY)
                message = "已请求服务器${action.label}"
            }
        }
    }

    fun requestDelete(entry: MediaEntry) {
        actionTarget = null
        pendingDelete = entry
    }

    fun cancelDelete() {
        pendingDelete = null
    }

    fun deleteEntry(entry: MediaEntry) = requestDelete(entry)

    /** Deletes on the server, then drops the entry and what belongs to it from every page. */
    fun confirmDelete(entry: MediaEntry) {
        if (deletingItemKey != null) return
        deletingItemKey = entry.key
        viewModelScope.launch {
            try {
                mediaSource(entry).deleteItem(entry.id)
                val gone = { item: MediaEntry -> MediaDeletionPolicy.affected(entry, item) }
                pages.putAll(pages.mapValues { (_, page) -> page.items.filterNot(gone).let { MediaPage(it, page.total - (page.items.size - it.size)) } })
                feeds.putAll(feeds.mapValues { (_, feed) -> feed.copy(latest = feed.latest.filterNot(gone), resume = feed.resume.filterNot(gone), nextUp = feed.nextUp.filterNot(gone)) })
                children.putAll(children.mapValues { (_, items) -> items.filterNot(gone) })
                details.keys.removeAll { it == entry.key }
                heroCandidates = heroCandidates.filterNot(gone)
                if ((route as? Route.Detail)?.item?.key == entry.key) back()
                pendingDelete = null
            } catch (error: Exception) {
                message = safeError(error)
            } finally {
                deletingItemKey = null
            }
        }
    }

    // Playback

    /** Prepares playback of an entry and hands the request to the launcher. */
    fun play(entry: MediaEntry, fromStart: Boolean, launch: (PlaybackRequest) -> Unit) {
        if (busy) return
        val source = sources.firstOrNull { it.id == entry.sourceId } ?: return
        busy = true
        viewModelScope.launch {
            try {
                val request = if (source.kind == SourceKind.IPTV) {
                    LiveTvSource.playback(source, entry)
                } else if (source.kind == SourceKind.CLOUDDRIVE) {
                    app.dav(source).playback(entry)
                } else {
                    val media = app.media(source)
                    val playable = if (entry.isFolder) media.playableEpisode(entry, fromStart) else entry
                    val playback = media.playback(playable, fromStart, selectedVersion[playable.key].orEmpty(), settings.preferServerPlayback)
                    withPreferences(source, playable, playback)
                }
                launch(request)
            } catch (error: Exception) {
                message = safeError(error)
            } finally {
                busy = false
            }
        }.also { busyJob = it }
    }

    /**
     * Applies the audio and subtitle preferences of the item, its series and its library (the
     * library the user came through), with the subtitle remembered for the series.
     */
    private suspend fun withPreferences(source: SourceConfig, item: MediaEntry, playback: PlaybackRequest): PlaybackRequest {
        val library = (backStack + route).lastOrNull(SubtitleLibraryFilter) as? Route.Library
        val libraryKey = library?.item?.key.orEmpty()
        val subtitles = SubtitlePreference.resolve(settings, item, libraryKey)
        val remembered = if (source.supportsSubtitleSearch && subtitles.useRememberedSeriesSubtitle) {
            withContext(Dispatchers.IO) { app.store.seriesSubtitle(source.id, item.seriesId) }
                ?.let { choice -> runCatching { RememberedSubtitleLookup(this, source, item, choice)() }.getOrNull() }
        } else {
            null
        }
        val audio = AudioPreference.apply(playback, AudioPreference.forMedia(settings.mediaAudioPreferences, item))
        return subtitles.apply(audio, libraryKey, remembered, item.tracks)
    }

    /**
     * Back from the player: positions and played states changed, so the shown pages reload once
     * the player's last report has reached the server.
     */
    fun afterPlayback() {
        viewModelScope.launch {
            PlaybackReporter.closed?.join()
            (route as? Route.Detail)?.let { loadDetail(it.item) }
            refresh()
        }
    }

    fun onAppForeground() {
        foreground = true
    }

    fun onAppBackground() {
        foreground = false
        activeEmbySources().forEach(::cacheHome)
    }

    // Loads

    /** Runs a load under its key; a newer load of the same key cancels the older one. */
    internal fun launchLoad(key: String, block: suspend () -> Unit) {
        loads.remove(key)?.cancel()
        errors.remove(key)
        loading[key] = true
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) { runLaunchLoad(key, block) }
        loads[key] = job
        job.start()
    }

    private fun current(entry: MediaEntry): MediaEntry = details[entry.key] ?: entry

    /** Puts a changed entry in place of the old one wherever it is shown. */
    private fun replace(entry: MediaEntry) {
        val swap = { item: MediaEntry -> if (item.key == entry.key) entry.copy(people = item.people.ifEmpty { entry.people }) else item }
        if (details.containsKey(entry.key)) details[entry.key] = entry
        pages.putAll(pages.mapValues { (_, page) -> page.copy(items = page.items.map(swap)) })
        feeds.putAll(feeds.mapValues { (_, feed) -> feed.copy(latest = feed.latest.map(swap), resume = feed.resume.map(swap), nextUp = feed.nextUp.map(swap)) })
        children.putAll(children.mapValues { (_, items) -> items.map(swap) })
        if ((route as? Route.Detail)?.item?.key == entry.key) route = Route.Detail(entry)
    }
}

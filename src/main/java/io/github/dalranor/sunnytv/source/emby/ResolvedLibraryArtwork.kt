/*
 * Delegates artwork resolution for one library entry to LibraryArtworkResolver, passing along the
 * shared map of deferred episode artwork and the scope that runs those lookups.
 */
package io.github.dalranor.sunnytv.source.emby

import io.github.dalranor.sunnytv.core.model.Artwork
import io.github.dalranor.sunnytv.core.model.MediaEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref

/**
 * Each list that resolve passes to its callback overwrites retained.element; the returned list is
 * resolve's own result.
 */
internal suspend fun resolveLibraryArtwork(
                entry: MediaEntry,
                deadlineNano: Long,
                retained: Ref.ObjectRef<List<Artwork>>,
                source: EmbySource,
                episodeArt: ConcurrentHashMap<String, Deferred<List<Artwork>>>,
                episodeArtScope: CoroutineScope,
            ): List<Artwork> =
                LibraryArtworkResolver.resolve(source, episodeArt, episodeArtScope, entry, deadlineNano) { retained.element = it }

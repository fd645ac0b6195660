/*
 * Pages through a library listing, collecting entries into an insertion-ordered map and checking
 * every page against the total reported by the first one. Each request uses the fixed SortName
 * order, and the caller's sort and direction are applied only once all pages have arrived. Any
 * inconsistency aborts with a SourceException, so a partial list is never returned.
 */
package io.github.dalranor.sunnytv.source.emby

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.MediaPage
import io.github.dalranor.sunnytv.core.network.SourceException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/**
 * Loads every page of the library in chunks of 200 sorted by name, failing when the library holds more
 * than 10000 items or changes between pages, then orders the collected entries off the caller's thread.
 */
internal suspend fun CoroutineScope.libraryAllPages(foldersOnly: Boolean, local: Boolean, ascending: Boolean, source: EmbySource, mixed: Boolean, parent: String?, query: String?, favorites: Boolean, responseChars: Ref.LongRef, sort: String): MediaPage {
                        // Keyed by entry key; a key seen twice across pages is treated as a server
                        // paging error.
                        val items = linkedMapOf<String, MediaEntry>()
                        var start = 0
                        // -1 means no page has been seen yet; every later page must report this
                        // same total.
                        var expectedTotal = -1
                        do {
                            // Checked before each request, so a cancelled scope stops paging
                            // between pages.
                            ensureActive()
                            val page = EmbySource.libraryLoad(
                                foldersOnly, local, ascending, source, mixed,
                                parent, query, favorites, responseChars, start, 200, "SortName"
                            )
                            if (page.total < 0 || page.total > 10000)
                                throw SourceException("此媒体库超过全库排序上限（10000 项），请进入较小的文件夹后排序")
                            if (expectedTotal >= 0 && page.total != expectedTotal)
                                throw SourceException("媒体库在排序期间发生变化，请重试")
                            expectedTotal = page.total
                            // Without this check, an empty page before the total is reached would
                            // loop forever with start unchanged.
                            if (page.items.isEmpty() && start < page.total)
                                throw SourceException("服务端未返回完整排序数据，请重试")
                            for (item in page.items) {
                                // put returns the previous value, so a non-null result means this
                                // key was already collected.
                                if (items.put(item.key, item) != null)
                                    throw SourceException("服务端排序分页包含重复条目，请刷新后重试")
                            }
                            start += page.items.size
                            // Example: with a total of 450, requests start at 0, 200 and 400; a
                            // third page of 60 items would bring start to 460 and fail here.
                            if (start > page.total)
                                throw SourceException("服务端排序条目数量不一致，请重试")
                        } while (start < expectedTotal)
                        return withContext(Dispatchers.Default) {
                            entryPage(items, sort, ascending)
                        }
                    }

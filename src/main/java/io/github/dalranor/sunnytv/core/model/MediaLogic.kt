package io.github.dalranor.sunnytv.core.model

import kotlin.math.ceil

/** Shared rules for media entries: which artwork a card shows, progress, local sorting, MIME types. */
object MediaLogic {
    /** Sorts that Ugreen servers leave to the client, with their labels. */
    val ugreenSorts = listOf(
        "CommunityRating" to "评分",
        "ProductionYear" to "年份",
        "Runtime" to "时长",
    )

    /** Landscape art for wide cards: the item's own still, then its backdrop, then its poster. */
    fun wideArtwork(item: MediaEntry): Artwork? =
        item.thumb ?: item.backdrop ?: item.homeBackdrop ?: item.libraryBackdrop ?: item.primary ?: item.inheritedPrimary

    fun bannerArtwork(item: MediaEntry): Artwork? = item.banner ?: wideArtwork(item)

    /** Libraries show their own image first, which servers make wide. */
    fun libraryArtwork(item: MediaEntry): Artwork? = item.primary ?: item.backdrop ?: item.thumb

    /** The item's own landscape art, without art borrowed from a season or series. */
    fun ownHomeArtwork(item: MediaEntry): Artwork? =
        listOfNotNull(item.backdrop, item.thumb).firstOrNull { it.itemId == item.id }

    fun homeArtwork(item: MediaEntry, preferShowThumbnails: Boolean): Artwork? =
        item.homeBackdrop ?: landscape(item, preferShowThumbnails)

    fun libraryBannerArtwork(item: MediaEntry, preferShowThumbnails: Boolean, preferCurrentSerialPoster: Boolean): Artwork? =
        item.libraryBackdrop
            ?: (if (preferCurrentSerialPoster && item.type in setOf("Season", "Episode")) ownHomeArtwork(item) else null)
            ?: landscape(item, preferShowThumbnails)

    fun detailBackdropArtwork(item: MediaEntry, preferShowThumbnails: Boolean): Artwork? = landscape(item, preferShowThumbnails)

    /** An episode's detail page prefers its own still, then the art of the entry it was opened from. */
    fun episodeDetailArtwork(item: MediaEntry, initial: MediaEntry): List<Artwork> =
        listOfNotNull(item.thumb, item.backdrop, initial.thumb, initial.backdrop, initial.homeBackdrop).distinct()

    private fun landscape(item: MediaEntry, preferShowThumbnails: Boolean): Artwork? =
        if (preferShowThumbnails) item.thumb ?: item.backdrop else item.backdrop ?: item.thumb

    /** Watched share in 0..1; 0 when the duration is unknown. */
    fun progress(positionMs: Long, durationMs: Long): Float =
        if (durationMs <= 0L) 0f else (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)

    fun remainingMinutes(positionMs: Long, durationMs: Long): Long =
        ceil((durationMs - positionMs).coerceAtLeast(0L) / 60_000.0).toLong()

    fun isDiscImage(fileName: String, formatName: String?): Boolean =
        fileName.substringBefore('?').endsWith(".iso", ignoreCase = true) || formatName.equals("iso", ignoreCase = true)

    /** The MIME type of a container name as servers report it, or null when unknown. */
    fun mime(container: String): String? = when (container.substringBefore(',').trim().lowercase()) {
        "mkv", "matroska", "webm" -> "video/x-matroska"
        "mp4", "m4v", "mov", "isom" -> "video/mp4"
        "ts", "mpegts", "m2ts", "mts" -> "video/mp2t"
        "avi" -> "video/x-msvideo"
        "flv" -> "video/x-flv"
        "m3u8", "hls" -> "application/x-mpegURL"
        "iso" -> "application/x-iso9660-image"
        else -> null
    }

    /** Sorts a whole library on the device, for sorts the server does not apply. */
    fun localSort(items: List<MediaEntry>, sort: String, ascending: Boolean): List<MediaEntry> {
        if (sort == "Random") return items.shuffled()
        val sorted = when (sort) {
            "SortName" -> items.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.title })
            "CommunityRating" -> items.sortedBy { it.rating }
            "ProductionYear" -> items.sortedBy { it.year }
            "Runtime" -> items.sortedBy { it.durationMs }
            else -> items
        }
        return if (ascending) sorted else sorted.reversed()
    }

    /** Ugreen's local sort keeps entries without the sorted value at the end, in name order. */
    fun ugreenLocalSort(items: List<MediaEntry>, sort: String, ascending: Boolean): List<MediaEntry> {
        val (known, unknown) = items.partition { hasSortValue(it, sort) }
        return localSort(known, sort, ascending) + localSort(unknown, "SortName", true)
    }

    fun hasUgreenSortData(items: List<MediaEntry>, sort: String): Boolean =
        sort !in ugreenSorts.map { it.first } || items.any { hasSortValue(it, sort) }

    private fun hasSortValue(item: MediaEntry, sort: String): Boolean = when (sort) {
        "CommunityRating" -> item.rating > 0.0
        "ProductionYear" -> item.year > 0
        "Runtime" -> item.durationMs > 0L
        else -> true
    }
}

/*
 * Keeps short-lived shared-transition bookkeeping between media cards and detail/library routes.
 * origin creates or reuses one SharedMediaOrigin per page, id and item key. select maps a detail
 * route and a lib route to the chosen origin. returning resolves which origin a back navigation
 * should land on and holds it as a pending signal until focusRestored sees that card focused.
 * resize pushes the viewport into every cached origin.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Size
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.feature.Route
import io.github.dalranor.sunnytv.feature.key
import java.lang.ref.WeakReference

/** 在 ViewModel 之外保留短生命周期来源，不进入业务状态模型。 */
internal class SharedMediaNavigation {
    /**
     * Insertion-ordered, so the first key found during eviction is the oldest card still cached.
     */
    private val cards = LinkedHashMap<String, SharedMediaOrigin>()
    /**
     * Route key to origin, held in snapshot state so composition reading it reacts to select and
     * eviction.
     */
    private val destinations = mutableStateMapOf<String, SharedMediaOrigin>()
    /**
     * Recency order of destination keys, oldest at the front.
     */
    private val destinationOrder = ArrayDeque<String>()
    private var returnTarget: String? = null
    private var pendingReturn: SharedMediaOrigin? by mutableStateOf(null)

    /**
     * 每个返回目标只尝试绑定一次；目标不变时直接沿用已绑定的来源。
     * 聚焦到达对应卡片后由 [focusRestored] 结束本次信号。
     */
    fun returning(initial: Route, target: Route): SharedMediaOrigin? {
        val targetKey = key(target)
        // Binding runs only when the target key changes, so repeated calls for the same target
        // return the cached signal, including null once focusRestored has consumed it. The origin
        // for the initial route wins if its page equals the target key; otherwise the origin
        // stored under the previous target is tried.
        if (returnTarget != targetKey) {
            val previousTarget = returnTarget
            returnTarget = targetKey
            pendingReturn = destination(initial)?.takeIf { it.page == targetKey }
                ?: previousTarget?.let(destinations::get)?.takeIf { it.page == targetKey }
        }
        return pendingReturn
    }

    /** 只有当前信号所绑定的卡片完成聚焦后才结束；其它卡片聚焦不能提前消费信号。 */
    fun focusRestored(page: String, id: String) {
        if (pendingReturn?.page == page && pendingReturn?.focusId == id) {
            pendingReturn = null
        }
    }

    var viewport: Size = Size.Zero

    fun resize(size: Size) {
        viewport = size
        cards.values.forEach { it.viewport = size }
    }

    fun origin(page: String, id: String, item: MediaEntry): SharedMediaOrigin {
        val origin = "$page|$id|${item.key}|container"
        cards[origin]?.let { return it }
        // 超过上限时只回收未被详情引用的最早卡片。
        if (cards.size >= 512) cards.keys
            .firstOrNull { candidate -> destinations.values.none { it.key == candidate } }
            ?.let(cards::remove)
        return SharedMediaOrigin(origin, page, id, item.key).also { it.viewport = viewport; cards[origin] = it }
    }

    fun select(origin: SharedMediaOrigin, item: MediaEntry) {
        origin.selectedItem = WeakReference(item)
        val routes = listOf("detail:${item.key}", "lib:${item.key}")
        routes.forEach {
            destinations[it] = origin
            // Removing before addLast moves a re-selected route to the back. Each select adds two
            // keys, so the cap of 64 covers about 32 items.
            destinationOrder.remove(it)
            destinationOrder.addLast(it)
        }
        while (destinationOrder.size > 64) {
            destinations.remove(destinationOrder.removeFirst())
        }
    }

    fun destination(route: Route): SharedMediaOrigin? = destinations[key(route)]
}

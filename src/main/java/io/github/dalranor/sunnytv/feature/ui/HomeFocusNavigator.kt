package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.LayoutCoordinates
import io.github.dalranor.sunnytv.core.model.HomeFocusSection

/**
 * The home page's focus targets, by tile id, with the section each belongs to and where it was
 * last placed. While the page moves focus between sections itself, [moving] is set, and rows hold
 * their animations until it clears.
 */
class HomeFocusNavigator {
    class Target(val section: HomeFocusSection, val requester: FocusRequester) {
        var coordinates: LayoutCoordinates? = null
    }

    private val targets = LinkedHashMap<String, Target>()
    var moving by mutableStateOf(false)

    fun register(section: HomeFocusSection, id: String, requester: FocusRequester) {
        targets[id] = Target(section, requester)
    }

    /** Drops [id] only while it still holds [requester], so a newer registration survives. */
    fun unregister(id: String, requester: FocusRequester) {
        if (targets[id]?.requester === requester) targets.remove(id)
    }

    fun placed(id: String, coordinates: LayoutCoordinates) {
        targets[id]?.coordinates = coordinates
    }

    /** Ends a move in progress, so nothing waits for it any more. */
    fun cancelMove() {
        moving = false
    }
}

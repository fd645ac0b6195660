package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.focus.FocusRequester

/**
 * Null without a provider; readers must handle that.
 */
val LocalNavigationBridge = staticCompositionLocalOf<NavigationBridge?> { null }
/**
 * Visible unless a provider overrides it.
 */
val LocalNavVisible = staticCompositionLocalOf { true }

/**
 * Hands focus between the navigation tiles ("nav:" ids) and the tiles of the page shown under
 * them. Tiles register their focus requesters here by id, in composition order.
 */
class NavigationBridge {
    val navigation = LinkedHashMap<String, FocusRequester>()
    val content = LinkedHashMap<String, FocusRequester>()
    /** The tile that entering the content focuses; null lets the first registered tile take it. */
    var contentEntryId: String? = null
    /** Closes what the page has open (a search, a panel) before Back leaves it; null when nothing is. */
    var dismissContent: (() -> Unit)? = null
    /** Brings the page back to its top before focus comes down from the navigation. */
    var revealTop: (suspend () -> Unit)? = null
    /** Whether the page has settled and can take focus. */
    var contentActive by mutableStateOf(false)
    /** Whether a navigation tile holds focus. */
    var isFocused by mutableStateOf(false)
        private set
    /** The content tile that held focus when focus went up to the navigation. */
    var tabFocusReturnId: String? by mutableStateOf(null)
        private set
    /** The navigation tile focused last, and the content tile focused now. */
    private var navigationFocus: String? = null
    var contentFocus: String? = null
        private set

    fun tileFocusChanged(id: String, requester: FocusRequester, focused: Boolean) {
        if (id.startsWith("nav:")) {
            if (focused) navigationFocus = id
            isFocused = focused || isFocused && navigationFocus != id
        } else if (focused) {
            contentFocus = id
            tabFocusReturnId = null
        } else if (contentFocus == id) {
            contentFocus = null
        }
    }

    /** Focuses the page's entry tile (else its first tile); false when the page has none ready. */
    fun enterContent(fromNavigation: Boolean = false): Boolean {
        if (!contentActive && fromNavigation) return false
        val target = contentEntryId?.let(content::get) ?: content.values.firstOrNull() ?: return false
        return runCatching { target.requestFocus() }.getOrDefault(false)
    }

    /** Focuses the navigation tile last focused (else the first), remembering the content tile left. */
    fun enterNavigation(): Boolean {
        val target = navigationFocus?.let(navigation::get) ?: navigation.values.firstOrNull() ?: return false
        tabFocusReturnId = contentFocus
        return runCatching { target.requestFocus() }.getOrDefault(false)
    }

    /** Where focus goes back to the navigation from a page's edge: the navigation tile focused last. */
    val anchor: FocusRequester
        get() = navigationFocus?.let(navigation::get) ?: navigation.values.firstOrNull() ?: FocusRequester.Default

    /** Up from the settings section chips goes to the navigation. */
    fun focusTopChips(): Boolean = enterNavigation()

    /** The settings page's rows, a focus group; null off that page. */
    var settingsRows: FocusRequester? = null

    /** Down from the settings section chips goes to the section's first row, at the top of its rows. */
    fun focusSettingsRows(): Boolean =
        settingsRows?.let { runCatching { it.requestFocus() }.getOrDefault(false) } ?: enterContent()
}

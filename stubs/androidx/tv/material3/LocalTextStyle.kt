// Stand-in for androidx.tv:tv-material (not served here): only the member that this app uses.
package androidx.tv.material3

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.text.TextStyle

/** The text style that TV text takes when none is given. */
val LocalTextStyle = compositionLocalOf { TextStyle.Default }

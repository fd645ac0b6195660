/*
 * Maps a media source's kind and Emby profile to a brand drawable and a display label. The icon
 * overloads resolve a drawable and draw it at 32dp through Coil's AsyncImage, or draw a "tv" line
 * icon in a same-sized box when the kind has no drawable. The name functions choose between
 * Chinese and English labels.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import io.github.dalranor.sunnytv.R
import io.github.dalranor.sunnytv.core.model.EmbyProfile
import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.core.model.SourceKind

@Composable
fun SourceBrandIcon(
    kind: SourceKind,
    profile: EmbyProfile? = EmbyProfile.STANDARD,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    // IPTV resolves to null, which sends rendering to the Box fallback below.
    val asset = when (kind) {
        SourceKind.EMBY -> when (profile) {
            EmbyProfile.STANDARD -> R.drawable.source_emby
            EmbyProfile.UGREEN -> R.drawable.source_ugreen_nas
            EmbyProfile.JELLYFIN -> R.drawable.source_jellyfin
            // The profile only matters for EMBY, where a null profile throws
            // NoWhenBranchMatchedException during composition.
            null -> throw NoWhenBranchMatchedException()
        }
        SourceKind.CLOUDDRIVE -> R.drawable.source_clouddrive2
        SourceKind.FNOS -> R.drawable.source_fnos
        SourceKind.IPTV -> null
    }
    if (asset != null) {
        AsyncImage(
            model = asset,
            contentDescription = contentDescription,
            modifier = modifier.size(32.dp),
            contentScale = ContentScale.Fit,
        )
    } else {
        // The Box has no image of its own, so a non-null contentDescription is attached through
        // semantics, while a null one adds an empty Modifier that leaves the chain unchanged.
        Box(
            modifier = modifier
                .size(32.dp)
                .then(contentDescription?.let { Modifier.semantics { this.contentDescription = it } } ?: Modifier),
            contentAlignment = Alignment.Center,
        ) { LineIcon("tv", SunnyColors.text, Modifier.fillMaxSize()) }
    }
}

@Composable
fun SourceBrandIcon(
    source: SourceConfig,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    SourceBrandIcon(source.kind, source.embyProfile, modifier, contentDescription)
}

fun sourceBrandName(
    kind: SourceKind,
    profile: EmbyProfile = EmbyProfile.STANDARD,
    english: Boolean = false,
): String = when (kind) {
    // The profile is non-null here, so this inner when needs no null branch.
    SourceKind.EMBY -> when (profile) {
        EmbyProfile.STANDARD -> "Emby"
        EmbyProfile.UGREEN -> if (english) "UGREEN NAS" else "绿联云"
        EmbyProfile.JELLYFIN -> "Jellyfin"
    }
    SourceKind.CLOUDDRIVE -> "CloudDrive2"
    SourceKind.FNOS -> if (english) "fnOS" else "飞牛影视"
    // The english flag only switches label language; for example, FNOS with english = true gives
    // "fnOS".
    SourceKind.IPTV -> if (english) "TV · M3U/M3U8" else "电视 · M3U/M3U8"
}

fun sourceBrandName(source: SourceConfig, english: Boolean = false): String =
    sourceBrandName(source.kind, source.embyProfile, english)

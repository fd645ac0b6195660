package io.github.dalranor.sunnytv.feature.player

import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.core.model.SourceKind

/** 从已保存的播放源中查找指定 id 的 IPTV 播放源。 */
internal fun PlayerActivity.findIptvSource(sourceId: String?): SourceConfig? =
    app.store.sources().firstOrNull { it.id == sourceId && it.kind == SourceKind.IPTV }

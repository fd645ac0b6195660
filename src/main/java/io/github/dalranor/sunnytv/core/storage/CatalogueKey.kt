package io.github.dalranor.sunnytv.core.storage

import io.github.dalranor.sunnytv.core.model.SourceConfig

/** One library of one account, hashed like formatVersionKey so that no id is kept raw. */
data class CatalogueKey(
    val source: String,
    val account: String,
    val library: String,
) {
    companion object {
        fun of(config: SourceConfig, libraryId: String): CatalogueKey {
            val account = formatDigest(
                config.kind.name,
                config.embyProfile.name,
                config.baseUrl,
                config.userId,
                config.username,
            )
            return CatalogueKey(formatDigest(config.id), account, formatDigest(account, libraryId))
        }
    }
}

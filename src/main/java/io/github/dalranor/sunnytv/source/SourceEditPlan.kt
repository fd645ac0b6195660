/*
 * Pairs a source config's original and edited forms with a connection-change flag and an optional
 * password.
 */
package io.github.dalranor.sunnytv.source

import io.github.dalranor.sunnytv.core.model.SourceConfig

class SourceEditPlan internal constructor(
    val original: SourceConfig,
    val candidate: SourceConfig,
    val connectionChanged: Boolean,
    internal val loginPassword: String? = null
)

/*
 * Forwards nonce creation and request signing to FnosSigning, defaulting to a fresh nonce and the
 * current time.
 */
package io.github.dalranor.sunnytv.source.fnos

import io.github.dalranor.sunnytv.core.network.FnosSigning

object FnosAuth {
    fun nonce(): String = FnosSigning.nonce()
    fun sign(path: String, data: String = "", nonce: String = nonce(), timestamp: Long = System.currentTimeMillis()) = FnosSigning.sign(path, data, nonce, timestamp)
}

/*
 * Allows at most one download per scope at a time. withDownload checks the identity, records a
 * lease in the shared active map under a lock, runs the download, then releases the lease. A
 * second request for a busy scope fails at once with a busy exception, or with a conflict
 * exception if it names the same version but a different hash.
 */
package io.github.dalranor.sunnytv.feature.update

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

class UpdateDownloadCoordinator {
    private data class Lease(val identity: UpdateArtifactIdentity, val owner: Any)
    private val active = mutableMapOf<String, Lease>()

    suspend fun <T> withDownload(identity: UpdateArtifactIdentity, download: suspend () -> T): T {
        coroutineContext.ensureActive()
        require(identity.scope.isNotBlank() && identity.versionCode > 0 && identity.versionName.matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+")) && identity.sha256.matches(Regex("[a-fA-F0-9]{64}"))) { "更新文件身份不完整" }
        val owner = Any()
        synchronized(active) {
            val lease = active[identity.scope]
            if (lease != null) {
                // Same version announced with a different hash means the channels disagree
                if (lease.identity.versionCode == identity.versionCode && lease.identity.versionName == identity.versionName && !lease.identity.sha256.equals(identity.sha256, true)) throw UpdateChannelConflictException()
                throw UpdateDownloadBusyException()
            }
            active[identity.scope] = Lease(identity, owner)
        }
        /**
         * The owner check makes sure this call removes only the lease it added itself.
         */
        try { return download() } finally { synchronized(active) { if (active[identity.scope]?.owner === owner) active.remove(identity.scope) } }
    }
}

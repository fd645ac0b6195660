/*
 * Identifies an update file by its scope, version name, version code and SHA-256 hash.
 */
package io.github.dalranor.sunnytv.feature.update

data class UpdateArtifactIdentity(val scope: String, val versionName: String, val versionCode: Long, val sha256: String)

/*
 * Lists the update channels, SERVER and GITHUB, as enum constants.
 */
package io.github.dalranor.sunnytv.feature.update

enum class UpdateChannel { SERVER, GITHUB }

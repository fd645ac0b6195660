/*
 * Holds the constant flag showWebDav, which is fixed to false.
 */
package io.github.dalranor.sunnytv.feature.update

object UpdateChannels { val showWebDav: Boolean = false }

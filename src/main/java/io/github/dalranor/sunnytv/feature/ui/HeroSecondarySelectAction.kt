/*
 * Action that, when run, passes its stored entry to onSelect.
 */
package io.github.dalranor.sunnytv.feature.ui

import io.github.dalranor.sunnytv.core.model.MediaEntry

private class HeroSecondarySelectAction(private val onSelect: (MediaEntry) -> Unit, private val entry: MediaEntry) : () -> Unit { override fun invoke() = onSelect(entry) }

/*
 * Click callback that reports this tile's title to onSelect.
 */
package io.github.dalranor.sunnytv.feature.ui

private class SubnavSelect(
    private val onSelect: (String) -> Unit,
    private val title: String
) : () -> Unit {
    override fun invoke() {
        onSelect(title)
    }
}

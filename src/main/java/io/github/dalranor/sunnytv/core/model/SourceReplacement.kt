/*
 * Swaps one edited source into the list, rejecting edits that are stale or change the source type.
 */
package io.github.dalranor.sunnytv.core.model

object SourceReplacement {
    fun replace(current: List<SourceConfig>, expected: SourceConfig, verified: SourceConfig): List<SourceConfig> {
        val index = current.indexOfFirst { it.id == expected.id }.also { require(it >= 0) { "来源已移除，请关闭编辑窗口" } }
        // Data-class equality compares every field, so any change since editing began fails here.
        require(current[index] == expected) { "来源已经更新，请重新打开编辑窗口" }
        require(verified.id == expected.id && verified.kind == expected.kind && verified.embyProfile == expected.embyProfile) { "编辑不能更换来源类型" }
        return current.toMutableList().also { it[index] = verified }
    }
}

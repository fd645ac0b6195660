/*
 * Thrown when a scope's active download meets the same version with a different hash.
 */
package io.github.dalranor.sunnytv.feature.update

class UpdateChannelConflictException : IllegalStateException("下载渠道提供的同版本内容不一致，请等待当前任务完成后重新检查")

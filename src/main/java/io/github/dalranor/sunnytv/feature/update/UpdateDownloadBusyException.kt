/*
 * Thrown when a download is requested for a scope that already has an active download.
 */
package io.github.dalranor.sunnytv.feature.update

class UpdateDownloadBusyException : IllegalStateException("已有更新正在下载，请等待当前任务完成")

/*
 * Actions offered for an entry; after a refresh request, the label completes the confirmation
 * message.
 */
package io.github.dalranor.sunnytv.feature

enum class MediaAction(val label: String, val description: String) {
    REFRESH_METADATA("刷新元数据", "请服务端重新识别并抓取这个条目的信息与图片"),
    REFRESH_LIBRARY("刷新媒体库", "请服务端重新扫描整个媒体库"),
    DELETE("删除", "由影视服务删除媒体及关联文件，操作无法撤销")
}

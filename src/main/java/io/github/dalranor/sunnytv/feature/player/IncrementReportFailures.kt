/*
 * Increments reportFailures on the receiving PlayerActivity; nothing here resets it.
 */
package io.github.dalranor.sunnytv.feature.player

/**
 * 上报失败计数加一。
 */
fun PlayerActivity.incrementReportFailures() {
    reportFailures++
}

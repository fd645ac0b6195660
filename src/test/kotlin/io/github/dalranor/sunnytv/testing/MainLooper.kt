package io.github.dalranor.sunnytv.testing

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper while work on other threads lands, until [done] or 15 seconds. */
fun await(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

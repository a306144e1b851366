package com.evmevia.korea.vpn

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** The texts of the shown text views under [view], in layout order. */
fun texts(view: View): List<String> = when {
    // A parent that is not visible hides its whole subtree.
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Runs the main looper until [done] holds, for 10 s at most. */
fun waitFor(done: () -> Boolean) {
    // The limit uses the wall clock, because the awaited work can run off the main looper.
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    // Fails the test if the condition still does not hold at the limit.
    assertTrue(done())
}

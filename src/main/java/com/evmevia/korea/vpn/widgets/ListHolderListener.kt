package com.evmevia.korea.vpn.widgets

import android.view.View
import android.view.WindowInsets

/**
 * Keeps a view's content clear of the system bars by padding it with the window insets.
 */
object ListHolderListener : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
        // Overwrites any padding the layout set on this view.
        view.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
            insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
        // Returned unconsumed, so child views still get the same insets.
        return insets
    }
}

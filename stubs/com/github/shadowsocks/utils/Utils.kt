// Stand-in for the shadowsocks core's utilities, which no registry here serves.
package com.github.shadowsocks.utils

import android.util.Log
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

fun printLog(t: Throwable) = Log.w("shadowsocks", t)

object SingleInstanceActivity {
    private val active = mutableSetOf<Class<*>>()

    /** Null, and the activity finished, while another instance of its class is alive. */
    fun register(activity: ComponentActivity): Unit? {
        if (!active.add(activity.javaClass)) {
            activity.finish()
            return null
        }
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) active.remove(activity.javaClass)
        })
        return Unit
    }
}

object DirectBoot {
    /** This stand-in keeps no direct-boot copy of the profiles, so there is nothing to remove. */
    fun clean() {}
}

// Stand-in for Play Core's Task, which no registry here serves: a task that is already complete.
package com.google.android.play.core.tasks

fun interface OnCompleteListener<in T> {
    fun onComplete(task: Task<T>)
}

class Task<out T>(val isSuccessful: Boolean, private val value: Any?) {
    @Suppress("UNCHECKED_CAST")
    val result: T get() = value as T

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }
}

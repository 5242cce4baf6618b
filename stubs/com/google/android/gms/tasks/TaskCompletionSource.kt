// Stand-in for Play services' TaskCompletionSource: completes its task with what it is given.
package com.google.android.gms.tasks

class TaskCompletionSource<T> {
    val task = Task<T>()
    fun setResult(value: T) = check(task.finish(value, null))
    fun setException(e: Exception) = check(task.finish(null, e))
    fun trySetResult(value: T) = task.finish(value, null)
}

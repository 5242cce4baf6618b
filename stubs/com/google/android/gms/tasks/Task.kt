// Stand-in for Play services' Task and OnCompleteListener: a result or failure that arrives once.
package com.google.android.gms.tasks

fun interface OnCompleteListener<T> { fun onComplete(task: Task<T>) }

class Task<T> {
    private val listeners = ArrayList<OnCompleteListener<T>>()
    var isComplete = false; private set
    /**
     * Gives null while incomplete or failed, whereas Play services' getResult throws in both
     * cases.
     */
    var result: T? = null; private set
    var exception: Exception? = null; private set
    val isSuccessful get() = isComplete && exception == null

    fun addOnCompleteListener(l: OnCompleteListener<T>): Task<T> {
        if (synchronized(this) { isComplete || !listeners.add(l) }) l.onComplete(this)
        return this
    }

    internal fun finish(value: T?, error: Exception?): Boolean {
        val heard = synchronized(this) {
            if (isComplete) return false
            isComplete = true; result = value; exception = error
            listeners.toList()
        }
        heard.forEach { it.onComplete(this) }
        return true
    }
}

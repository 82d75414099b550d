// Stand-in for the Play services Task that ML Kit's process() hands back: success and failure
// listeners, called on the main thread once the result is in (or at once if it already is).
package com.google.mlkit.vision.text

import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

class RecognitionTask<T> {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val successListeners = mutableListOf<OnSuccessListener<T>>()
    private val failureListeners = mutableListOf<OnFailureListener>()
    private var done = false
    private var result: T? = null
    private var error: Exception? = null

    fun addOnSuccessListener(listener: OnSuccessListener<T>): RecognitionTask<T> {
        synchronized(this) { if (!done) { successListeners.add(listener); return this } }
        if (error == null) {
            @Suppress("UNCHECKED_CAST")
            val value = result as T
            mainHandler.post { listener.onSuccess(value) }
        }
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): RecognitionTask<T> {
        synchronized(this) { if (!done) { failureListeners.add(listener); return this } }
        error?.let { e -> mainHandler.post { listener.onFailure(e) } }
        return this
    }

    internal fun setResult(value: T) {
        synchronized(this) { result = value; done = true }
        successListeners.forEach { listener -> mainHandler.post { listener.onSuccess(value) } }
    }

    internal fun setException(e: Exception) {
        synchronized(this) { error = e; done = true }
        failureListeners.forEach { listener -> mainHandler.post { listener.onFailure(e) } }
    }
}

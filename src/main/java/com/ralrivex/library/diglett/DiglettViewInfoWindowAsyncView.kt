/*
 * Base view for info-window content loaded asynchronously: invokeAsync calls requestAsync only
 * while invokedAsync is false, and subclasses supply the loading and disposal.
 */
package com.ralrivex.library.diglett

import android.content.Context

import androidx.constraintlayout.widget.ConstraintLayout

abstract class DiglettViewInfoWindowAsyncView(context: Context) : ConstraintLayout(context) {

    var onAsyncProcessFinished: (() -> Unit)? = null

    var invokedAsync = false

    fun invokeAsync() {
        if (invokedAsync) return
        invokedAsync = true
        requestAsync()
    }

    abstract fun dispose()

    abstract fun requestAsync()

}

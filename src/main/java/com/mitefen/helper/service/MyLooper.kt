/*
 * Runs posted control blocks in order on one background thread, which is created and started the
 * first time a block is posted.
 */
package com.mitefen.helper.service

import android.os.Handler
import android.os.HandlerThread

/** Control work runs in order on one worker thread, never on the main looper. */
object MyLooper {
    private val handler by lazy {
        Handler(HandlerThread("delivery-control").apply { start() }.looper)
    }

    fun postUiControl(block: () -> Unit) {
        handler.post(block)
    }
}

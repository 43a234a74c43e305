package com.galsanor.app

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/** Placeholder (not yet written): issue #9 writes the floating bubble. */
class BubbleService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    companion object {
        fun sync(ctx: Context) {}
    }
}

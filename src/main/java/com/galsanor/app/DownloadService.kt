package com.galsanor.app

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/** Placeholder (not yet written): issue #9 writes the download service. */
class DownloadService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    companion object {
        fun startLocal(ctx: Context, file: String, name: String, title: String, platform: String,
                       kind: String, convertToMp3: Boolean, audioFile: String?) {}
    }
}

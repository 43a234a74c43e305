package com.galsanor.app

import android.content.Context
import android.net.ConnectivityManager

/** ¿Hay red? */
object NetState {
    /** true con una red activa y conectada (ante la duda, sí). */
    @Suppress("DEPRECATION")
    fun online(ctx: Context): Boolean = try {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.activeNetworkInfo?.isConnected == true
    } catch (_: Exception) { true }
}

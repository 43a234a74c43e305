package com.galsanor.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

/** Guardia de integridad: verifica que esta copia esté firmada con el certificado
 *  oficial. Si el APK se reempaqueta, la firma cambia y la app no corre — muestra
 *  un aviso y se cierra. */
object IntegrityGuard {

    private const val OFFICIAL_CERT_SHA256 = ""

    @Volatile
    private var cachedOk: Boolean? = null

    fun isOfficial(context: Context): Boolean {
        cachedOk?.let { return it }
        var ok = false
        try {
            val flags = if (Build.VERSION.SDK_INT >= 28)
                PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
            val info = context.packageManager.getPackageInfo(context.packageName, flags)
            val sig = if (Build.VERSION.SDK_INT >= 28) {
                info.signingInfo?.apkContentsSigners?.firstOrNull()?.toByteArray()
            } else {
                @Suppress("DEPRECATION") info.signatures?.firstOrNull()?.toByteArray()
            }
            if (sig != null) {
                val hex = MessageDigest.getInstance("SHA-256").digest(sig)
                    .joinToString("") { "".format(it) }
                ok = hex.equals(OFFICIAL_CERT_SHA256, ignoreCase = true)
            }
        } catch (_: Exception) {
            ok = false
        }
        cachedOk = ok
        return ok
    }

    /** Si la copia no es oficial: muestra aviso y cierra la app. Devuelve true si bloqueó. */
    fun blockIfUnofficial(activity: Activity): Boolean {
        if (isOfficial(activity)) return false
        try {
            AlertDialog.Builder(activity)
                .setTitle("Copia no oficial")
                .setMessage("Esta copia de Galsanor fue modificada y no es la oficial de " +
                    "Nubera Labs. Por seguridad, no puede usarse.")
                .setPositiveButton("Salir") { _, _ -> activity.finishAffinity() }
                .setCancelable(false)
                .show()
                .window?.setBackgroundDrawable(Neon.panelCard(activity))
        } catch (_: Exception) { activity.finishAffinity() }
        return true
    }
}

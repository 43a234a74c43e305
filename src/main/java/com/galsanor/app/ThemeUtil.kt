package com.galsanor.app

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager

object ThemeUtil {

    /** Verdadero si el tema elegido es el negro puro. */
    fun isBlack(context: Context): Boolean {
        val prefs = context.getSharedPreferences("atomdown", Context.MODE_PRIVATE)
        return prefs.getString("theme", "light") == "black"
    }

    /**
     * "auto" counts as midnight only while the system is in night mode; unknown values are never
     * midnight.
     */
    fun isMidnight(context: Context): Boolean {
        val prefs = context.getSharedPreferences("atomdown", Context.MODE_PRIVATE)
        return when (prefs.getString("theme", "light")) {
            "midnight", "dark" -> true
            "auto" -> (context.resources.configuration.uiMode and
                android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES
            else -> false
        }
    }

    fun isNight(context: Context): Boolean {
        // "black" must be caught here; otherwise it would fall into the else branch and follow the
        // system night mode.
        if (isBlack(context)) return true
        val prefs = context.getSharedPreferences("atomdown", Context.MODE_PRIVATE)
        return when (prefs.getString("theme", "light")) {
            "midnight", "dark" -> true
            "light" -> false
            else -> (context.resources.configuration.uiMode and
                android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES
        }
    }

    /** Theme base para las pantallas principales según la preferencia de noche; además fija el color de fondo de la ventana según el tema. */
    fun applyMainTheme(activity: android.app.Activity) {
        // setTheme only affects views inflated afterwards, so it must run before setContentView.
        activity.setTheme(
            if (isNight(activity)) R.style.Theme_ATOMDown_Dark
            else R.style.Theme_ATOMDown)
        // Negro puro, medianoche y noche usan su fondo oscuro; el tema claro queda blanco.
        try {
            // Order matters because isNight is also true for "black", "midnight", "dark" and
            // "auto" at night. Checking isNight first would turn those into Neon.NAVY.
            val bg = when {
                isBlack(activity) -> Color.BLACK
                isMidnight(activity) -> Color.parseColor("#0A0F22")
                // Reached only for theme values other than black, midnight, dark, light and auto
                // while the system is in night mode. The earlier branches take every other night
                // case.
                isNight(activity) -> Neon.NAVY
                else -> Color.WHITE
            }
            activity.window?.setBackgroundDrawable(ColorDrawable(bg))
        } catch (_: Exception) { }
    }

    /**
     * Colorea el status bar y la barra de navegación según el tema, con íconos
     * oscuros sobre barras claras y claros sobre barras oscuras, y deja visible
     * el status bar.
     */
    fun applySystemBars(activity: android.app.Activity, forceDark: Boolean = false) {
        applyWindowBars(activity.window, activity, forceDark)
    }

    /**
     * Misma lógica aplicada a CUALQUIER Window (Activity o ventana de diálogo). Con
     * forceDark las barras son negras y los íconos claros.
     */
    fun applyWindowBars(w: android.view.Window, context: Context, forceDark: Boolean = false) {
        try {
            // Bar colours are only drawn while this flag is set and the translucent flags are
            // cleared.
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            val black = forceDark || isBlack(context)
            // Excluding black lets the black theme keep pure black bars even though isMidnight may
            // also be true.
            val mid = !forceDark && !black && isMidnight(context)
            // This is true for black too, but black is matched first in the when below. With
            // forceDark, all three flags end up false except black.
            val night = !forceDark && isNight(context)
            val nav: Int; val status: Int; val lightIcons: Boolean
            when {
                // Negro puro: barras de sistema negras de borde a borde.
                black -> { status = Color.BLACK; nav = Color.BLACK; lightIcons = false }
                // Medianoche: barras casi-negras propias del tema.
                mid -> { status = Color.parseColor("#0A0F22"); nav = Color.parseColor("#03050C"); lightIcons = false }
                // Reached only for the same unknown theme values under system night as in
                // applyMainTheme.
                night -> { status = Neon.NAVY; nav = Color.parseColor("#02040F"); lightIcons = false }
                else -> { status = Color.WHITE; nav = Color.parseColor("#EDF1F6"); lightIcons = true }
            }
            w.navigationBarColor = nav
            w.statusBarColor = status
            // Íconos SIEMPRE del color correcto: oscuros sobre claro, CLAROS sobre oscuro (negro/pantalla completa).
            // El status bar debe MOSTRARSE: se borra cualquier bandera de ocultado residual.
            val flags = w.decorView.systemUiVisibility
            // These LIGHT flags request dark icons, so they are set on light bars and cleared on
            // dark ones.
            val lightFlag = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            w.decorView.systemUiVisibility =
                (if (lightIcons) flags or lightFlag        // barras blancas + ícono negro
                else flags and lightFlag.inv()) and        // oscuro + ícono blanco
                    // Clearing FULLSCREEN undoes a hide left by applyImmersive on older APIs.
                    View.SYSTEM_UI_FLAG_FULLSCREEN.inv()
            // On API 30+ the insets controller hide must be undone separately.
            if (Build.VERSION.SDK_INT >= 30) {
                w.insetsController?.show(WindowInsets.Type.statusBars())
            }
        } catch (_: Exception) { }
    }

    /** Pantalla completa INMERSIVA de borde a borde: oculta las barras del sistema y deja que el contenido se dibuje detrás de ellas. */
    fun applyImmersive(activity: android.app.Activity) {
        val w = activity.window
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                // With this false, content lays out behind the system bars.
                w.setDecorFitsSystemWindows(false)
                w.insetsController?.hide(WindowInsets.Type.systemBars())
                w.insetsController?.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
            // The legacy flags are set on every API level, including 30+, alongside the
            // controller.
            @Suppress("DEPRECATION")
            run {
                w.decorView.systemUiVisibility = (
                    w.decorView.systemUiVisibility
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }
        } catch (_: Exception) { }
    }

    /** Theme base para diálogos. */
    fun applyDialogTheme(activity: android.app.Activity) {
        activity.setTheme(
            if (isNight(activity)) R.style.Theme_ATOMDown_Dialog_Dark
            else R.style.Theme_ATOMDown_Dialog)
    }
}

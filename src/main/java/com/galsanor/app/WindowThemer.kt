/*
 * Turns the "theme" string stored in the "atomdown" preferences (default "light") into an activity
 * theme, a window background and system bar colors and visibility. Three predicates classify that
 * value: isBlackTheme is true only for "black", isDarkTheme for "midnight" or "dark" and for
 * "auto" under system night mode, and isDarkMode for any dark value, following system night mode
 * for anything other than the four named values. Callers check black, then dark theme, then dark
 * mode, so the narrower test wins. The setTheme calls must run before the activity inflates its
 * views to take effect, and window errors are swallowed.
 */
package com.galsanor.app

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Window
import android.view.WindowManager

object WindowThemer {

    /** Aplica el tema de diálogo según el modo guardado. */
    fun applyDialogTheme(activity: Activity) {
        activity.setTheme(
            if (isDarkMode(activity)) R.style.Theme_ATOMDown_Dialog_Dark
            else R.style.Theme_ATOMDown_Dialog
        )
    }

    /**
     * Oculta la barra de estado y la barra de navegación (modo inmersivo).
     */
    fun hideSystemBars(activity: Activity) {
        val w = activity.window
        try {
            // From API 30 the insets controller hides the bars and a swipe shows them only
            // briefly; the legacy flags below are still applied on every version.
            if (Build.VERSION.SDK_INT >= 30) {
                w.setDecorFitsSystemWindows(false)
                val ctrl = w.insetsController
                ctrl?.hide(android.view.WindowInsets.Type.systemBars())
                ctrl?.systemBarsBehavior =
                    android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
            val flags = android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
            // The flags are ORed onto the current value so bits set elsewhere, such as light-bar
            // flags, are kept.
            w.decorView.systemUiVisibility =
                w.decorView.systemUiVisibility or flags
        } catch (e: Exception) { /* ignored */ }
    }

    /** Aplica el tema según el modo guardado y el color de fondo de la ventana. */
    fun applyWindowBackground(activity: Activity) {
        val res = if (isDarkMode(activity)) R.style.Theme_ATOMDown_Dark
                  else R.style.Theme_ATOMDown
        activity.setTheme(res)
        try {
            // With "auto" under night mode isDarkTheme is already true, so the ThemeHelper color
            // is reached only for unrecognized theme strings while the system is in night mode.
            val bg = if (WindowThemer.isBlackTheme(activity)) Color.BLACK
                else if (WindowThemer.isDarkTheme(activity)) Color.parseColor("#0A0F22")
                else if (isDarkMode(activity)) ThemeHelper.getNightBackground()
                else Color.WHITE
            activity.window?.setBackgroundDrawable(ColorDrawable(bg))
        } catch (e: Exception) { /* ignored */ }
    }

    /** Color de barras según el tema seleccionado.
     *  Si se pasa forcePure=true, fuerza barras negras ignorando el tema. */
    fun applyBarStyle(activity: Activity, forcePure: Boolean = false) {
        applySystemBarColors(activity.window, activity, forcePure)
    }

    fun applySystemBarColors(w: Window, context: Context, forcePure: Boolean = false) {
        try {
            // Bar colors only apply when the window draws the bar backgrounds, and the translucent
            // flags are cleared because they would cover the colors set below.
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            val lightBars: Boolean
            val navColor: Int
            val statusColor: Int
            when {
                // forcePure is checked first, so it overrides any stored theme, including the
                // light one.
                forcePure || isBlackTheme(context) -> {
                    lightBars = false
                    navColor = Color.BLACK
                    statusColor = Color.BLACK
                }
                isDarkTheme(context) -> {
                    lightBars = false
                    navColor = Color.parseColor("#03050C")
                    statusColor = Color.parseColor("#0A0F22")
                }
                // As in applyWindowBackground, this branch catches only unrecognized theme values
                // under system night mode, since "auto" is caught above.
                isDarkMode(context) -> {
                    lightBars = false
                    navColor = Color.parseColor("#02040F")
                    statusColor = ThemeHelper.getNightBackground()
                }
                else -> {
                    lightBars = true
                    navColor = Color.parseColor("#EDF1F6")
                    statusColor = Color.WHITE
                }
            }
            w.navigationBarColor = navColor
            w.statusBarColor = statusColor
            var flags = w.decorView.systemUiVisibility
            val lightFlags = android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            // Light-bar flags give dark icons and are set only for the light theme; they are
            // cleared otherwise so a previous light setting does not leave dark icons on a dark
            // bar.
            flags = if (lightBars) flags or lightFlags
                    else flags and lightFlags.inv()
            @Suppress("DEPRECATION")
            flags = flags and android.view.View.SYSTEM_UI_FLAG_FULLSCREEN.inv()
            w.decorView.systemUiVisibility = flags
            if (Build.VERSION.SDK_INT >= 30) {
                w.insetsController?.show(android.view.WindowInsets.Type.statusBars())
            }
        } catch (e: Exception) { /* ignored */ }
    }

    fun isBlackTheme(context: Context): Boolean {
        return context.getSharedPreferences("atomdown", Context.MODE_PRIVATE)
            .getString("theme", "light") == "black"
    }

    fun isDarkTheme(context: Context): Boolean {
        // "auto" reads the current configuration, so the result can change when the system night
        // mode changes.
        return when (context.getSharedPreferences("atomdown", Context.MODE_PRIVATE)
            .getString("theme", "light")) {
            "midnight", "dark" -> true
            "auto" -> (context.resources.configuration.uiMode and
                android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES
            else -> false
        }
    }

    fun isDarkMode(context: Context): Boolean {
        return when (context.getSharedPreferences("atomdown", Context.MODE_PRIVATE)
            .getString("theme", "light")) {
            "midnight", "dark", "black" -> true
            "light" -> false
            else -> (context.resources.configuration.uiMode and
                android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES
        }
    }
}

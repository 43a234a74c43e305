package com.galsanor.app

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import java.io.File

class AtomApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this

        // Contador de actividades iniciadas para saber cuándo la app pasa a segundo plano
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            // Counts started activities; clamped at zero so an unmatched stop cannot leave it
            // negative and keep foreground wrong.
            private var started = 0
            override fun onActivityStarted(a: Activity) { started++; AppState.foreground = true }
            override fun onActivityStopped(a: Activity) { started--; if (started <= 0) { started = 0; AppState.foreground = false } }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })

        // Al enchufar el cargador con la app en marcha, LOKY sale en modo carga (si la mascota está
        // prendida y su escenario no está ya abierto: ahí reacciona su propio receptor).
        val power = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                if (i.action != Intent.ACTION_POWER_CONNECTED || LokyActivity.stageOpen || !IdleWatcher.enabled(c)) return
                try {
                    startActivity(Intent(c, LokyActivity::class.java).putExtra("loky_charging", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: Exception) { /* no crítico */ }
            }
        }
        try {
            val pf = IntentFilter(Intent.ACTION_POWER_CONNECTED)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(power, pf, RECEIVER_NOT_EXPORTED)
            else registerReceiver(power, pf)
        } catch (_: Exception) { /* no crítico */ }

        CrashReporter.install(this)
        // Aplicar el país de contenido al arrancar.
        try { OnlineAudio.applyContentCountry(LokyLists.effectiveRecoCountry(this)) } catch (_: Exception) {}

        // Tema claro por defecto si todavía no hay ninguno guardado.
        try {
            val prefs = getSharedPreferences("atomdown", MODE_PRIVATE)
            if (!prefs.contains("theme")) {
                prefs.edit().putString("theme", "light").apply()
            }
        } catch (_: Exception) {}

        // Migración única: preset ROJO sobre tema negro.
        try {
            // Each migration runs once behind its own flag, and later ones overwrite earlier ones.
            // On a fresh install, after all of them run, the theme ends "light" and the preset
            // "mar".
            val prefs = getSharedPreferences("atomdown", MODE_PRIVATE)
            if (!prefs.getBoolean("negro_rojo_95", false)) {
                prefs.edit()
                    .putString("color_preset", "rojo")
                    .putString("theme", "black")
                    .putBoolean("negro_rojo_95", true)
                    .apply()
            }
        } catch (_: Exception) {}

        // Migración única: preset Mar sobre tema Claro.
        try {
            val prefs = getSharedPreferences("atomdown", MODE_PRIVATE)
            if (!prefs.getBoolean("mar_claro_98", false)) {
                prefs.edit()
                    .putString("color_preset", "mar")
                    .putString("theme", "light")
                    .putBoolean("mar_claro_98", true)
                    .apply()
            }
        } catch (_: Exception) {}

        // Migración única: Mar como color_preset. El tema no se toca.
        try {
            val prefs = getSharedPreferences("atomdown", MODE_PRIVATE)
            if (!prefs.getBoolean("mar_defecto_98", false)) {
                prefs.edit()
                    .putString("color_preset", "mar")
                    .putBoolean("mar_defecto_98", true)
                    .apply()
            }
        } catch (_: Exception) {}

        // Migración única: se retiran los ajustes del modo cristal (tinte /
        // opacidad / foto) y la foto de fondo guardada en disco; quien estaba
        // en el tema "glass" pasa a "light".
        try {
            val prefs = getSharedPreferences("atomdown", MODE_PRIVATE)
            if (!prefs.getBoolean("sin_cristal_99", false)) {
                val ed = prefs.edit()
                    .putBoolean("sin_cristal_99", true)
                    .remove("glass_tint")
                    .remove("glass_alpha")
                    .remove("glass_bg")
                    .remove("glass_vivo")
                // Reads the stored theme, not the pending edit; with the "light" default, a
                // missing theme is left untouched.
                if (prefs.getString("theme", "light") == "glass") ed.putString("theme", "light")
                ed.apply()
                // Runs even when no photo exists; delete on a missing file only returns false.
                File(filesDir, "glass_bg.jpg").delete()
            }
            // Migración única: quien quedó en "dark" pasa a "midnight"; los
            // demás temas no se tocan.
            if (!prefs.getBoolean("sin_azulado_30", false)) {
                val ed2 = prefs.edit().putBoolean("sin_azulado_30", true)
                // apply() above already updated the in-memory prefs, so a former "glass" user
                // reads as "light" here and is not changed.
                if (prefs.getString("theme", "light") == "dark") ed2.putString("theme", "midnight")
                ed2.apply()
            }
        } catch (_: Exception) {}
    }

    companion object {
        @Volatile
        lateinit var instance: AtomApp
            private set
    }
}

/*
 * Builds the settings screen in code and fills it with rows that read and write the app's
 * "atomdown" preferences and several helper stores. onCreate builds the header and an empty
 * scrolling list once. render() clears that list and rebuilds every row from the saved values, and
 * it runs on each onResume and after most edits. The section, row, choice and toggle builders add
 * views to that shared list, so render() must run after onCreate has set it. Theme and colour
 * changes recreate the activity, and the alarm rows load, edit and save one AlarmPrefs config.
 */
package com.galsanor.app

import android.app.Activity
import android.app.AlarmManager
import android.app.TimePickerDialog
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * Configuración: tema y color, calidad y búfer, descargas, avisos, Loky, widgets, la alarma
 * musical y el nombre. Cada opción escribe la clave de "atomdown" que lee su pantalla o servicio.
 * Al volver, MainActivity se recrea sola si cambió el tema o el color.
 */
class SettingsActivity : Activity() {

    /**
     * Lazy because the Context is not ready until the activity is attached; this is the same file
     * the toggle and choice rows write to.
     */
    private val prefs by lazy { getSharedPreferences("atomdown", MODE_PRIVATE) }
    private lateinit var list: LinearLayout

    /**
     * Converts dp to pixels by truncating, for example 14 dp at density 2.75 gives 38 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Antes de super.onCreate y de crear vistas, como en las demás pantallas.
        ThemeUtil.applyMainTheme(this)
        super.onCreate(savedInstanceState)
        ThemeUtil.applySystemBars(this)
        // The palette is read once here for the header only; rows fetch it again on every render,
        // so they follow a recreated theme.
        val pal = Neon.palette(this)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = Neon.screenBackground(this@SettingsActivity)
        }
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(8), dp(12), dp(16), dp(8))
            addView(ImageButton(this@SettingsActivity).apply {
                setImageResource(R.drawable.ic_back); setColorFilter(pal.accent)
                background = null; contentDescription = "Atrás"
                setOnClickListener { finish(); ScreenAnim.back(this@SettingsActivity) }
            }, LinearLayout.LayoutParams(dp(44), dp(44)))
            addView(TextView(this@SettingsActivity).apply {
                text = "Configuración"; textSize = 20f; setTypeface(typeface, Typeface.BOLD)
                setTextColor(pal.textPrimary); setPadding(dp(6), 0, 0, 0)
            })
        })
        list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), 0, dp(16), dp(24))
        }
        // Height 0 with weight 1 lets the scroll view take whatever space the header leaves.
        root.addView(ScrollView(this).apply { addView(list) }, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
    }

    // Al volver (p. ej. de la cuenta) las filas muestran lo guardado.
    override fun onResume() {
        super.onResume()
        // Rebuilding here instead of in onCreate means values changed on other screens, such as
        // the account, show up when the user comes back.
        render()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The parent call finishes the activity first; ScreenAnim.back then runs the same exit
        // step as the header's back button.
        @Suppress("DEPRECATION") super.onBackPressed()
        ScreenAnim.back(this)
    }

    /** Vuelve a dibujar las filas con los valores guardados. */
    private fun render() {
        // Every row is rebuilt from scratch, so each tap handler captures the values saved at this
        // moment.
        list.removeAllViews()

        section("Apariencia")
        // If the stored theme id is not in THEMES, indexOfFirst gives -1 and choice falls back to
        // the first label, "Claro".
        choice("Tema", THEMES.map { it.second }, THEMES.indexOfFirst { it.first == prefs.getString("theme", "light") }) {
            prefs.edit().putString("theme", THEMES[it].first).apply()
            themeChanged()
        }
        choice("Color", ThemePresets.ALL.map { it.label }, ThemePresets.ALL.indexOfFirst { it.id == ThemePresets.currentId(this) }) {
            ThemePresets.set(this, ThemePresets.ALL[it].id)
            themeChanged()
        }
        // The current index comes from Neon.animationsReduced, while the pick is saved as the
        // string "reduced" or "full".
        choice("Animaciones", listOf("Completas", "Reducidas"), if (Neon.animationsReduced(this)) 1 else 0) {
            prefs.edit().putString("pref_animations", if (it == 1) "reduced" else "full").apply()
        }
        toggle("Reloj de 24 horas", ThemeHelper.PREF_HOUR_24, false)

        section("Reproducción")
        toggle("Inicio rápido (calidad ligera)", "pref_quality_fast", true)
        // coerceIn keeps a stored value outside 0..2 on a valid label, for example 5 shows "Alto
        // (20 s)".
        choice("Búfer de las canciones en línea", BUFFERS, prefs.getInt("buffer_mode", 1).coerceIn(0, 2)) {
            prefs.edit().putInt("buffer_mode", it).apply()
        }

        section("Descargas")
        // The stored string is matched against the QUALITIES ids, and "ask" is the default when
        // nothing is saved.
        choice("Calidad de vídeo", QUALITIES.map { it.second }, QUALITIES.indexOfFirst { it.first == prefs.getString("pref_quality", "ask") }) {
            prefs.edit().putString("pref_quality", QUALITIES[it].first).apply()
        }
        toggle("Descargar solo con WiFi", "pref_wifi_only", false)
        toggle("Confirmar antes de eliminar", "pref_confirm_delete", true)

        section("General")
        // The dialog callback re-renders so the new name replaces the old value.
        row("Tu nombre", ServerLink.userName(this).ifBlank { "Sin nombre" }) {
            NameDialogHelper.showNameDialog(this, false) { render() }
        }
        // Cuenta: se puede entrar mientras duran los días gratis; con sesión, el nombre de la cuenta.
        row("Cuenta", if (ServerLink.hasAccount(this)) ServerLink.accountName(this) else "Iniciar sesión") {
            AccountActivity.open(this, "settings", false)
        }
        toggle("Buscar actualizaciones", "pref_check_updates", true)
        toggle("Mostrar avisos", "pref_notices", true)
        toggle("Loky (mascota)", IdleWatcher.PREF_ENABLED, true)
        // Lo que Loky te recomienda: género y país ("" = automático) y la Hora Loca.
        val genres = listOf("") + Genres.ALL.map { it.label }
        // The empty string stands for automatic; it is first in genres, so a saved "" finds index
        // 0 and shows "Automático".
        choice("Género de Loky", genres.map { it.ifBlank { "Automático" } }, genres.indexOf(LokyLists.recoGenre(this))) {
            LokyLists.setRecoGenre(this, genres[it])
        }
        // The first entry has the empty code for "the app's country"; the catalog entry with code
        // "OT" is left out.
        val countries = listOf("" to "El de la app") + CountryCatalog.getCountries().filter { it.first != "OT" }
        choice("País de la música de Loky", countries.map { it.second }, countries.indexOfFirst { it.first == LokyLists.recoCountry(this) }) {
            LokyLists.setRecoCountry(this, countries[it].first)
        }
        row("Hora Loca", if (LokyLists.partyOn(this)) "Sí" else "No") {
            // The new state is read fresh rather than from the rendered label, then saved and
            // re-rendered before the scene opens.
            val on = !LokyLists.partyOn(this)
            LokyLists.setParty(this, on); render()
            // Al prenderla, el escenario de Loky arranca la fiesta.
            if (on) startActivity(Intent(this, LokyActivity::class.java).putExtra(LokyActivity.EXTRA_PARTY_START, true))
        }
        // 17 steps from 20 to 100; a stored opacity of 47 is floored by integer division to 45,
        // which is index 5, and a value outside 20..100 gives -1, so the row falls back to "20 %".
        val steps = (20..100 step 5).toList()
        choice("Opacidad de los widgets", steps.map { "$it %" }, steps.indexOf(OpacityPrefs.getWidgetOpacity(this) / 5 * 5)) {
            prefs.edit().putInt(OpacityPrefs.opacityKey, steps[it]).apply()
            OpacityPrefs.updateAllWidgets(this)
        }

        section("Alarma musical")
        val cfg = AlarmPrefs.loadConfig(this)
        // One tap cycles the state: an enabled alarm is turned off, one with no song first opens
        // the song picker, and otherwise the saved config is enabled.
        row("Alarma", AlarmPrefs.describeNextAlarm(this) ?: "Apagada") {
            when {
                cfg.enabled -> AlarmPrefs.saveConfig(this, cfg.copy(enabled = false))
                cfg.uri.isBlank() -> pickAlarmSong(true)
                else -> enableAlarm(cfg)
            }
            // This render runs before any picker or permission screen returns; the picker's own
            // callback re-renders again afterwards.
            render()
        }
        row("Hora", AlarmPrefs.formatTime(cfg.hour, cfg.minute)) {
            // The config is reloaded inside the callback, so only hour and minute change even if
            // something else saved it meanwhile.
            TimePickerDialog(this, { _, h, m ->
                AlarmPrefs.saveConfig(this, AlarmPrefs.loadConfig(this).copy(hour = h, minute = m))
                render()
            }, cfg.hour, cfg.minute, ThemeHelper.is24HourFormat(this)).show()
        }
        // If the alarm is already on, the picked song goes through enableAlarm, which checks the
        // exact-alarm permission again.
        row("Canción", cfg.title.ifBlank { "Elegir…" }) { pickAlarmSong(cfg.enabled) }
    }

    private fun themeChanged() {
        // Los widgets cambian de fondo con el tema negro; la pantalla se redibuja con la paleta nueva.
        OpacityPrefs.updateAllWidgets(this)
        // recreate rebuilds the activity, so onCreate applies the new theme and palette before any
        // view exists.
        recreate()
    }

    private fun enableAlarm(cfg: AlarmPrefs.AlarmConfig) {
        // Android 12+: sin permiso de alarmas exactas, se pide (la alarma queda guardada igual).
        val am = getSystemService(AlarmManager::class.java)
        // API 31 and up require this permission for exact alarms; a failed settings intent is
        // ignored and the config is still saved below.
        if (Build.VERSION.SDK_INT >= 31 && am != null && !am.canScheduleExactAlarms()) try {
            startActivity(Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:$packageName")))
        } catch (_: Exception) {}
        AlarmPrefs.saveConfig(this, cfg.copy(enabled = true))
    }

    /** La canción de la alarma: la que suena ahora o una de Favoritos. */
    private fun pickAlarmSong(enable: Boolean) {
        // Each candidate starts as a copy of the saved config, so hour, minute and enabled state
        // carry over and only the song fields change.
        val songs = ArrayList<AlarmPrefs.AlarmConfig>()
        val base = AlarmPrefs.loadConfig(this)
        // The song playing now goes first; it counts as online when its URI scheme is http or
        // https.
        MusicService.getCurrentUri()?.let { u ->
            songs.add(base.copy(uri = u.toString(), title = MusicService.currentTitle(), artist = MusicService.currentArtist(),
                thumb = MusicService.currentThumbUrl(), online = u.scheme == "http" || u.scheme == "https"))
        }
        // A favorite whose URI is already listed, whether the current song or an earlier favorite,
        // is skipped.
        for (f in FavoritesStore.all(this)) if (songs.none { it.uri == f.uri })
            songs.add(base.copy(uri = f.uri, title = f.title, artist = f.artist, thumb = f.thumb, online = f.online))
        // With nothing playing and no favorites there is nothing to offer, so only a toast is
        // shown.
        if (songs.isEmpty()) {
            Toast.makeText(this, "Reproduce una canción o guarda favoritos para elegirla", Toast.LENGTH_SHORT).show()
            return
        }
        // The labels follow the songs list order, so the picked index i selects the same config;
        // the artist is appended only when it is not blank.
        NeonDialog.showList(this, "Canción de la alarma", null,
            songs.map { s -> if (s.artist.isNullOrBlank()) s.title else "${s.title} · ${s.artist}" }, "Cancelar",
            { i -> if (enable) enableAlarm(songs[i]) else AlarmPrefs.saveConfig(this, songs[i]) }, { render() })
    }

    // ── Filas ──

    private fun section(title: String) {
        list.addView(TextView(this).apply {
            text = title; textSize = 13f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(Neon.palette(this@SettingsActivity).accent)
            setPadding(dp(4), dp(18), dp(4), dp(6))
        })
    }

    /** Fila con título y valor; tocarla llama a [onTap]. */
    private fun row(title: String, value: String, onTap: () -> Unit) {
        val pal = Neon.palette(this)
        list.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = Neon.panelCard(this@SettingsActivity)
            setPadding(dp(14), dp(12), dp(14), dp(12))
            // Clickable and focusable make the whole card react to taps and key focus, not just
            // its text.
            isClickable = true; isFocusable = true
            setOnClickListener { onTap() }
            addView(TextView(this@SettingsActivity).apply {
                text = title; textSize = 15f; setTextColor(pal.textPrimary)
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(TextView(this@SettingsActivity).apply {
                text = value; textSize = 14f; setTextColor(pal.textSecondary); gravity = Gravity.END
                setPadding(dp(8), 0, 0, 0)
            })
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(6) })
    }

    /** Opción de una lista: el valor actual en la fila y la lista en un diálogo. */
    private fun choice(title: String, labels: List<String>, current: Int, onPick: (Int) -> Unit) {
        // getOrNull covers a -1 or out-of-range index from a missed lookup by showing the first
        // label; an empty labels list would still throw here.
        row(title, labels.getOrNull(current) ?: labels[0]) {
            // The last lambda re-runs render so the row shows what onPick saved.
            NeonDialog.showList(this, title, null, labels, "Cancelar", { onPick(it) }, { render() })
        }
    }

    /** Sí/No guardado como Boolean en [key]. */
    private fun toggle(title: String, key: String, default: Boolean) {
        // The value is captured at render time; because the tap re-renders, the next tap flips the
        // newly saved value.
        val on = prefs.getBoolean(key, default)
        row(title, if (on) "Sí" else "No") {
            prefs.edit().putBoolean(key, !on).apply()
            render()
        }
    }

    companion object {
        /**
         * Pairs of stored id and shown label; the id is what gets saved, the label only what is
         * displayed.
         */
        private val THEMES = listOf("light" to "Claro", "midnight" to "Medianoche", "black" to "Negro puro",
            "auto" to "Como el teléfono")
        private val QUALITIES = listOf("ask" to "La primera", "highest" to "La más alta", "saver" to "Ahorro (hasta 400p)")
        /**
         * Only the index 0..2 is stored; these strings are just labels.
         */
        private val BUFFERS = listOf("Bajo (4 s)", "Medio (7 s)", "Alto (20 s)")
    }
}

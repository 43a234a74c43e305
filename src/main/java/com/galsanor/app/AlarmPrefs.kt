/*
 * Stores the music alarm settings in the shared "atomdown" preferences file and keeps one exact
 * system alarm clock in step with them. Reads go through loadConfig, which clamps values and
 * supplies defaults. saveConfig writes every field and then schedules or cancels the alarm from
 * the new enabled flag. scheduleAlarm and describeNextAlarm both reload the stored config and
 * compute the next trigger with nextTriggerMillis. Scheduling and cancelling rebuild the same
 * broadcast PendingIntent, so a cancel matches the alarm that was set.
 */
package com.galsanor.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import java.util.Calendar

/**
 * Persistencia de la configuración de la alarma musical (SharedPreferences:
 * hora/minuto, activada, y la canción elegida) y programación del Alarm
 * Clock exacto del sistema (AlarmManager.setAlarmClock) que dispara
 * [MusicAlarmReceiver] a la hora fijada.
 */
object AlarmPrefs {
    /**
     * Snapshot of every stored alarm field, where uri and title are never null after loading,
     * while artist and thumb may be null.
     */
    data class AlarmConfig(
        val hour: Int,
        val minute: Int,
        val enabled: Boolean,
        val uri: String,
        val title: String,
        val artist: String?,
        val thumb: String?,
        val online: Boolean
    )

    private const val PREFS_NAME = "atomdown"
    private const val PREF_HOUR = "alarm_hour"
    private const val PREF_MINUTE = "alarm_minute"
    private const val PREF_ENABLED = "alarm_enabled"
    private const val PREF_URI = "alarm_uri"
    private const val PREF_TITLE = "alarm_title"
    private const val PREF_ARTIST = "alarm_artist"
    private const val PREF_THUMB = "alarm_thumb"
    private const val PREF_ONLINE = "alarm_online"

    /**
     * Action set on the broadcast Intent, so cancel builds an Intent that matches the one that was
     * scheduled.
     */
    const val ACTION_ALARM_FIRE = "com.galsanor.app.alarm.FIRE"
    private const val ALARM_REQUEST_CODE = 7710
    private const val ACTIVITY_REQUEST_CODE = 7711

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * With nothing saved this yields 7:00, disabled, empty uri and title, null artist and thumb,
     * and online true; out-of-range stored hours or minutes are clamped, so a stored 25 becomes
     * 23.
     */
    fun loadConfig(context: Context): AlarmConfig {
        val p = prefs(context)
        return AlarmConfig(
            hour = p.getInt(PREF_HOUR, 7).coerceIn(0, 23),
            minute = p.getInt(PREF_MINUTE, 0).coerceIn(0, 59),
            enabled = p.getBoolean(PREF_ENABLED, false),
            uri = p.getString(PREF_URI, "").orEmpty(),
            title = p.getString(PREF_TITLE, "").orEmpty(),
            artist = p.getString(PREF_ARTIST, null),
            thumb = p.getString(PREF_THUMB, null),
            online = p.getBoolean(PREF_ONLINE, true)
        )
    }

    /**
     * apply() updates the in-memory preferences at once, so the loadConfig inside scheduleAlarm
     * already sees these values even before the disk write ends.
     */
    fun saveConfig(context: Context, cfg: AlarmConfig) {
        prefs(context).edit()
            .putInt(PREF_HOUR, cfg.hour.coerceIn(0, 23))
            .putInt(PREF_MINUTE, cfg.minute.coerceIn(0, 59))
            .putBoolean(PREF_ENABLED, cfg.enabled)
            .putString(PREF_URI, cfg.uri)
            .putString(PREF_TITLE, cfg.title)
            .putString(PREF_ARTIST, cfg.artist)
            .putString(PREF_THUMB, cfg.thumb)
            .putBoolean(PREF_ONLINE, cfg.online)
            .apply()
        if (cfg.enabled) scheduleAlarm(context) else cancelAlarm(context)
    }

    /**
     * Programa la próxima ocurrencia de la hora fijada como un Alarm Clock
     * exacto del sistema. Re-llamarlo reemplaza la alarma pendiente por una
     * nueva con el mismo PendingIntent. No-op si la alarma está desactivada.
     */
    fun scheduleAlarm(context: Context) {
        // Reloads from preferences rather than taking a config, so callers outside saveConfig
        // schedule whatever was last stored.
        val cfg = loadConfig(context)
        if (!cfg.enabled) return
        try {
            val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                ?: return
            val triggerAt = nextTriggerMillis(cfg.hour, cfg.minute)
            val firePi = createFireIntent(context)
            val showPi = createShowIntent(context)
            // The show PendingIntent is what the system opens from its alarm-clock UI, while
            // firePi is the broadcast delivered at triggerAt.
            am.setAlarmClock(AlarmManager.AlarmClockInfo(triggerAt, showPi), firePi)
        } catch (_: Exception) {
        }
    }

    fun cancelAlarm(context: Context) {
        try {
            val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                ?: return
            // Matching uses the request code and the Intent's component and action, so the rebuilt
            // fire PendingIntent identifies the pending alarm.
            am.cancel(createFireIntent(context))
        } catch (_: Exception) {
        }
    }

    private fun createFireIntent(context: Context): PendingIntent {
        val intent = Intent(context, MusicAlarmReceiver::class.java)
            .setAction(ACTION_ALARM_FIRE)
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each
        // reschedule replaces the previous alarm instead of adding another.
        return PendingIntent.getBroadcast(
            context, ALARM_REQUEST_CODE, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun createShowIntent(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
        return PendingIntent.getActivity(
            context, ACTIVITY_REQUEST_CODE, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * Returns today at hour:minute:00.000 local time, or that time tomorrow if it is not strictly
     * in the future; at 07:30 with 7:00 requested, today's 07:00 has passed, so tomorrow's 07:00
     * is returned, and a time exactly equal to now also rolls over.
     */
    fun nextTriggerMillis(hour: Int, minute: Int): Long {
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, hour.coerceIn(0, 23))
        cal.set(Calendar.MINUTE, minute.coerceIn(0, 59))
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        if (cal.timeInMillis <= System.currentTimeMillis()) cal.add(Calendar.DAY_OF_YEAR, 1)
        return cal.timeInMillis
    }

    /** "Suena hoy a las 7:00" / "Suena mañana a las 7:00", o null si está apagada. */
    fun describeNextAlarm(context: Context): String? {
        val cfg = loadConfig(context)
        if (!cfg.enabled) return null
        val triggerAt = nextTriggerMillis(cfg.hour, cfg.minute)
        val now = Calendar.getInstance()
        val trigger = Calendar.getInstance().apply { timeInMillis = triggerAt }
        // nextTriggerMillis gives either today or the next day, so any date other than today is
        // labelled tomorrow.
        val sameDay = now.get(Calendar.YEAR) == trigger.get(Calendar.YEAR) &&
            now.get(Calendar.DAY_OF_YEAR) == trigger.get(Calendar.DAY_OF_YEAR)
        val dayLabel = if (sameDay) "hoy" else "mañana"
        val time = formatTime(cfg.hour, cfg.minute)
        return "Suena $dayLabel a las $time"
    }

    /**
     * Only the minute is zero-padded: (7, 5) gives "7:05" and (14, 30) gives "14:30".
     */
    fun formatTime(hour: Int, minute: Int): String =
        "${hour.coerceIn(0, 23)}:${minute.coerceIn(0, 59).toString().padStart(2, '0')}"
}

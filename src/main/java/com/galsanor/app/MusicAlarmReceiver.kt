package com.galsanor.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * La alarma musical: a la hora fijada (AlarmPrefs.scheduleAlarm) hace sonar la canción guardada
 * por MusicService y deja programada la de mañana.
 */
class MusicAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != AlarmPrefs.ACTION_ALARM_FIRE) return
        val cfg = AlarmPrefs.loadConfig(context)
        if (!cfg.enabled || cfg.uri.isBlank()) return
        val uri = Uri.parse(cfg.uri)
        val item = MusicService.TrackItem(uri, cfg.title, cfg.thumb, cfg.artist, cfg.thumb)
        if (cfg.online) MusicService.setOnlineQueue(listOf(item), 0) else MusicService.setQueue(listOf(item), 0)
        MusicService.openTrack(context, uri, cfg.title)
        // nextTriggerMillis ya pasa al día siguiente.
        AlarmPrefs.scheduleAlarm(context)
    }
}

/*
 * Builds the RemoteViews for both music home-screen widgets from the live MusicService state and
 * the saved background opacity, then pushes them to every placed widget. buildWidgetViews produces
 * the shared part for either layout: background step, title, subtitle, button icons and click
 * intents. buildMusicWidget adds the "next song" line, and buildQueueViews attaches the queue list
 * adapter and its tap template. updateAllWidgets is the entry point that looks up the instances of
 * both providers and applies the matching builder to each. Nothing is cached here: opacity and
 * player state are read again on every build.
 */
package com.galsanor.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews

/**
 * Opacidad del fondo de los widgets de música.
 *
 * Cada escalón devuelve su PROPIO drawable (no se toca android:alpha).
 *
 * El escalonado va cada 5%, de 20 a 100.
 */
object OpacityPrefs {
    /**
     * Same preferences file name as the downloaded-songs registry, so the opacity value is stored
     * alongside that data.
     */
    private const val PREFS = "atomdown"
    const val opacityKey = "widget_opacity"

    /** Escalonado cada 5%: 20..100 (redondeo al múltiplo de 5 más cercano).
     *  - Tema negro: drawables `widget_bg_kNN`.
     *  - Resto de temas: drawables `widget_bg_aNN`. */
    private fun backgroundDrawableFor(context: Context, opacity: Int): Int {
        // Integer division rounds to the nearest multiple of 5, with halves going up, and then
        // clamps the result. For example, 62 gives 64/5*5 = 60, 63 gives 65/5*5 = 65, and 17 gives
        // 15, which is clamped to 20.
        val step = ((opacity + 2) / 5 * 5).coerceIn(20, 100)
        // The theme picks the drawable family; inside each family every 5% step maps to its own
        // resource.
        if (WindowThemer.isBlackTheme(context)) {
            return when (step) {
                20 -> R.drawable.widget_bg_k20
                25 -> R.drawable.widget_bg_k25
                30 -> R.drawable.widget_bg_k30
                35 -> R.drawable.widget_bg_k35
                40 -> R.drawable.widget_bg_k40
                45 -> R.drawable.widget_bg_k45
                50 -> R.drawable.widget_bg_k50
                55 -> R.drawable.widget_bg_k55
                60 -> R.drawable.widget_bg_k60
                65 -> R.drawable.widget_bg_k65
                70 -> R.drawable.widget_bg_k70
                75 -> R.drawable.widget_bg_k75
                80 -> R.drawable.widget_bg_k80
                85 -> R.drawable.widget_bg_k85
                90 -> R.drawable.widget_bg_k90
                95 -> R.drawable.widget_bg_k95
                else -> R.drawable.widget_bg_k100
            }
        }
        // Every step from 20 to 95 has its own branch, so after the clamp else can only be 100.
        return when (step) {
            20 -> R.drawable.widget_bg_a20
            25 -> R.drawable.widget_bg_a25
            30 -> R.drawable.widget_bg_a30
            35 -> R.drawable.widget_bg_a35
            40 -> R.drawable.widget_bg_a40
            45 -> R.drawable.widget_bg_a45
            50 -> R.drawable.widget_bg_a50
            55 -> R.drawable.widget_bg_a55
            60 -> R.drawable.widget_bg_a60
            65 -> R.drawable.widget_bg_a65
            70 -> R.drawable.widget_bg_a70
            75 -> R.drawable.widget_bg_a75
            80 -> R.drawable.widget_bg_a80
            85 -> R.drawable.widget_bg_a85
            90 -> R.drawable.widget_bg_a90
            95 -> R.drawable.widget_bg_a95
            else -> R.drawable.widget_bg_a100
        }
    }

    /**
     * Construye la vista del widget: aplica la opacidad al fondo y rellena título, subtítulo,
     * portada y botones con el estado actual del reproductor.
     */
    private fun buildWidgetViews(context: Context, layoutId: Int): RemoteViews {
        val views = RemoteViews(context.packageName, layoutId)
        // Fondo en el nivel escalonado de opacidad guardado.
        views.setInt(R.id.widgetRoot, "setBackgroundResource", backgroundDrawableFor(context, getWidgetOpacity(context)))

        val hasSong = MusicService.hasCurrentUri()
        // This flag drives both the play/pause icon and the status word in the subtitle.
        val playing = MusicService.isServiceActive()
        if (hasSong) {
            views.setTextViewText(R.id.widgetTitle, cleanTitle(MusicService.getDisplayName()))
            val sub = MusicService.currentArtist().orEmpty()
            // With an artist "X" that is playing, this shows "X · Reproduciendo"; with a blank
            // artist it falls back to the app name, for example "En pausa · Galsanor".
            views.setTextViewText(
                R.id.widgetSub,
                if (sub.isNotBlank()) "$sub · ${if (playing) "Reproduciendo" else "En pausa"}"
                else if (playing) "Reproduciendo · Galsanor" else "En pausa · Galsanor"
            )
            views.setImageViewResource(R.id.widgetBack, R.drawable.widget_ic_prev)
            views.setImageViewResource(R.id.widgetFwd, R.drawable.widget_ic_next)
            views.setImageViewResource(
                R.id.widgetPlay,
                if (playing) R.drawable.widget_ic_pause else R.drawable.widget_ic_play
            )
            // Each button uses a distinct request code (61–63), so the three service
            // PendingIntents stay separate entries rather than replacing one another.
            views.setOnClickPendingIntent(R.id.widgetBack, servicePendingIntent(context, "com.galsanor.app.music.PREV", 61))
            views.setOnClickPendingIntent(R.id.widgetPlay, servicePendingIntent(context, "com.galsanor.app.music.TOGGLE", 62))
            views.setOnClickPendingIntent(R.id.widgetFwd, servicePendingIntent(context, "com.galsanor.app.music.NEXT", 63))
            // Portada y título abren el reproductor con la canción actual.
            val open = Intent(context, AudioPlayerActivity::class.java)
            MusicService.getCurrentUri()?.let { open.data = it }
            open.putExtra("title", MusicService.getDisplayName())
            open.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Cover and title fire the same Intent, so they need different request codes (60 and
            // 64) to be separate PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras, such as
            // the title, on each rebuild.
            val openPi = PendingIntent.getActivity(context, 60, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            views.setOnClickPendingIntent(R.id.widgetCover, openPi)
            views.setOnClickPendingIntent(
                R.id.widgetTitle,
                PendingIntent.getActivity(context, 64, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            )
        } else {
            // With no current song, every control, the root included, opens MainActivity through a
            // single PendingIntent, so the buttons do not reach the service.
            views.setTextViewText(R.id.widgetTitle, "Reproductor de música")
            views.setTextViewText(R.id.widgetSub, "Toca para abrir Galsanor")
            views.setImageViewResource(R.id.widgetBack, R.drawable.widget_ic_prev)
            views.setImageViewResource(R.id.widgetFwd, R.drawable.widget_ic_next)
            views.setImageViewResource(R.id.widgetPlay, R.drawable.widget_ic_play)
            val open = Intent(context, MainActivity::class.java)
            open.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // This reuses request code 60 with a different target activity; because the Intents
            // differ, it does not overwrite the player PendingIntent.
            val pi = PendingIntent.getActivity(context, 60, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            views.setOnClickPendingIntent(R.id.widgetRoot, pi)
            views.setOnClickPendingIntent(R.id.widgetBack, pi)
            views.setOnClickPendingIntent(R.id.widgetPlay, pi)
            views.setOnClickPendingIntent(R.id.widgetFwd, pi)
        }
        return views
    }

    /** Limpia el título (sin extensión ni sufijos " [AT]" / " [Galsanor]"). */
    private fun cleanTitle(title: String): String {
        var t = title
        val dot = t.lastIndexOf('.')
        // Only a dot after the first character counts as an extension, so a name like ".mp3" keeps
        // its text.
        if (dot > 0) t = t.substring(0, dot)
        if (t.endsWith(" [AT]")) t = t.dropLast(5)
        if (t.endsWith(" [Galsanor]")) t = t.dropLast(10)
        return t.trim()
    }

    private fun servicePendingIntent(context: Context, action: String, requestCode: Int): PendingIntent {
        // Each action Intent carries the service token taken from MusicService.getServiceToken.
        val intent = Intent(context, MusicService::class.java).setAction(action)
            .putExtra("at_token", MusicService.getServiceToken(context))
        return PendingIntent.getService(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /** RemoteViews completo del widget (título, portada, botones) con la opacidad ya aplicada. */
    fun buildMusicWidget(context: Context): RemoteViews {
        val views = buildWidgetViews(context, R.layout.widget_music)
        // Línea "siguiente canción".
        val nextTitle = if (MusicService.hasCurrentUri()) MusicService.nextTitle() else null
        if (nextTitle != null) {
            views.setTextViewText(R.id.widgetNext, "Siguiente · ${cleanTitle(nextTitle)}")
            views.setViewVisibility(R.id.widgetNext, android.view.View.VISIBLE)
        } else {
            views.setViewVisibility(R.id.widgetNext, android.view.View.GONE)
        }
        return views
    }

    /** RemoteViews del widget con lista de la cola, con la opacidad ya aplicada. */
    fun buildQueueViews(context: Context, appWidgetId: Int): RemoteViews {
        val views = buildWidgetViews(context, R.layout.widget_music_list)
        val queue = MusicService.getQueueItems()
        // The header adds 1 for display, so
        // position 2 in a queue of 5 shows "3/5". Negative values, or queues of 1 or fewer, show
        // no counter.
        val current = MusicService.queueIndexNow()
        views.setTextViewText(
            R.id.widgetQueueHead,
            if (queue.size > 1 && current >= 0) "Cola actual (${current + 1}/${queue.size})" else "Cola actual"
        )
        val listIntent = Intent(context, QueueWidgetService::class.java)
        listIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // Intent equality ignores extras, so this per-widget data URI gives each list widget its
        // own adapter connection.
        listIntent.data = Uri.parse("atdown://queue/$appWidgetId")
        views.setRemoteAdapter(R.id.widgetQueueList, listIntent)
        views.setEmptyView(R.id.widgetQueueList, R.id.widgetQueueEmpty)
        // Plantilla para los ítems de la lista: tocar uno envía PLAY_INDEX.
        val playIntent = Intent(context, MusicService::class.java).setAction("com.galsanor.app.music.PLAY_INDEX")
            .putExtra("at_token", MusicService.getServiceToken(context))
        // The template must be FLAG_MUTABLE because each list row's fill-in Intent is merged into
        // it when tapped. The request code appWidgetId + 700 keeps one template per widget.
        views.setPendingIntentTemplate(
            R.id.widgetQueueList,
            PendingIntent.getService(context, appWidgetId + 700, playIntent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        )
        return views
    }

    /**
     * The stored value is clamped on read, so a missing key yields 100 and an out-of-range value
     * yields 20 or 100.
     */
    fun getWidgetOpacity(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(opacityKey, 100).coerceIn(20, 100)

    /**
     * Any exception thrown while looking up or updating widgets is swallowed, which leaves the
     * widgets showing their previous content.
     */
    fun updateAllWidgets(context: Context) {
        try {
            val mgr = AppWidgetManager.getInstance(context)
            // Clásico (sin lista): RemoteViews completo con opacidad como dato.
            val cls = mgr.getAppWidgetIds(ComponentName(context, MusicWidgetProvider::class.java))
            if (cls.isNotEmpty()) {
                // The classic widget does not depend on the widget id, so one RemoteViews is built
                // and shared by all of its instances.
                val views = buildMusicWidget(context)
                for (id in cls) mgr.updateAppWidget(id, views)
            }
            // Con lista: se actualiza la vista y se notifica el cambio de datos de la lista.
            val list = mgr.getAppWidgetIds(ComponentName(context, MusicListWidgetProvider::class.java))
            // Queue views embed the widget id in the adapter and template, so they are rebuilt for
            // each id. The data-changed notification then makes the list reload its rows from the
            // service.
            for (id in list) {
                mgr.updateAppWidget(id, buildQueueViews(context, id))
                mgr.notifyAppWidgetViewDataChanged(id, R.id.widgetQueueList)
            }
        } catch (_: Exception) {}
    }
}

package com.galsanor.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/** Widget clásico: título, "Siguiente ·", portada y botones; la vista la arma OpacityPrefs. */
class MusicWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val views = OpacityPrefs.buildMusicWidget(context)
        for (id in appWidgetIds) appWidgetManager.updateAppWidget(id, views)
    }
}

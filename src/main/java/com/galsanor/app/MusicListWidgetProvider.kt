package com.galsanor.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/** Widget con la cola: la lista la llena QueueWidgetService; tocar una fila la hace sonar. */
class MusicListWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) {
            appWidgetManager.updateAppWidget(id, OpacityPrefs.buildQueueViews(context, id))
            appWidgetManager.notifyAppWidgetViewDataChanged(id, R.id.widgetQueueList)
        }
    }
}

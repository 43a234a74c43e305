package com.galsanor.app

import android.content.Intent
import android.widget.RemoteViewsService

/** Servicio que entrega la factoría de datos al ListView del widget. */
class QueueWidgetService: RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
        QueueWidgetFactory(applicationContext)
}

package com.galsanor.app

/** Tras refrescar las recomendaciones: en el hilo UI, refresca la actividad y cierra el pull. */
private class PlaylistsRecoRefreshed(
    private val activity: PlaylistsActivity,
    private val done: () -> Unit
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        // Views change only on the UI thread, and never once the activity is finishing.
        activity.runOnUiThread {
            if (!activity.isFinishing) {
                activity.refresh()
                done()
            }
        }
    }
}

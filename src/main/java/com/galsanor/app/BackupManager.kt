package com.galsanor.app

import android.app.Activity
import android.content.Context
import android.widget.Toast
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Respaldo en la nube de las LISTAS y de las CANCIONES FAVORITAS, solo si el
 * usuario creó cuenta (sin cuenta no se toca el servidor).
 *
 *  • Es sincronización de mejor esfuerzo: las subidas corren en hilos de fondo.
 *  • Subida con debounce: si llegan muchos cambios seguidos, se juntan y se
 *    sube una sola vez al vencer el intervalo entre intentos.
 *  • Los fallos no se le muestran al usuario: se reintenta más tarde, con
 *    esperas más largas cuantos más fallos seguidos haya.
 *  • La vuelta de la nube se pide con restoreForActivity / restoreOrSyncFrom.
 */
object BackupManager {

    // Si la respuesta del servidor no llega a tiempo, se cierra la subida como fallida.
    private fun settleAfterDelay(settled: AtomicBoolean, manager: BackupManager, app: Context) {
        // The sleep may be interrupted; the timeout check still runs afterwards, so the upload is
        // closed either way.
        try {
            Thread.sleep(settleDelayMs)
        } catch (e: Exception) {
        }
        // This only closes the upload if the server reply has not settled it yet. A late reply
        // then finds settled already set and does nothing.
        if (!settled.get()) finishUpload(settled, manager, app, false)
    }

    // Espera mínima entre subidas según la cantidad de fallos seguidos.
    private fun getRetryDelay(): Long = when {
        // Example: after 0 or 1 failures the wait is 30 s, after 2 it is 60 s, after 3 it is 120
        // s, and from 4 on it is 5 min.
        failCount >= 4 -> 300_000L
        failCount == 3 -> 120_000L
        failCount == 2 -> 60_000L
        else -> 30_000L
    }
    // Tiempo máximo de espera de la respuesta de una subida.
    private const val settleDelayMs = 60_000L
    // Marca local: la restauración desde la nube ya se resolvió.
    private const val restoredOnceKey = "backup_restored_once"

    private const val prefsName = "atomdown"

    @Volatile private var inProgress = false
    @Volatile private var pending = false
    @Volatile private var retryScheduled = false
    @Volatile private var lastRunMillis = 0L

    // Racha de fallos consecutivos. La uso para espaciar los reintentos.
    @Volatile private var failCount = 0

    // --- Subida (best effort) -------------------------------------------------

    /**
     * Programá una subida del estado actual. Si ya hay una en marcha, marca que
     * falta otra cuando termine; si todavía estamos dentro del intervalo de
     * cortesía, programá un reintento al cumplirse.
     */
    fun requestUpload(ctx: Context) {
        val app = ctx.applicationContext
        // Without an account the change is not queued at all, so nothing is marked pending.
        if (!AccountManager2.hasAccount(app)) return
        val now = System.currentTimeMillis()
        synchronized(this) {
            // The running upload's finishUpload picks up pending and asks for another upload.
            if (inProgress) { pending = true; return }
            // lastRunMillis starts at 0, so the first request passes at once.
            if (now - lastRunMillis < getRetryDelay()) {
                pending = true
                // At most one retry thread waits at a time. Further requests only set pending.
                if (!retryScheduled) {
                    retryScheduled = true
                    Thread { retryPendingAfterDelay(app) }.start()
                }
                return
            }
            // inProgress is set under the lock before the thread starts, so two callers can never
            // both start an upload.
            inProgress = true
        }
        startUploadThread(app)
    }

    // Corre en su propio hilo cuando vence el intervalo de cortesía.
    private fun retryPendingAfterDelay(app: Context) {
        try {
            // The delay is read again here, and the extra second makes now - lastRunMillis exceed
            // it when requestUpload checks again.
            Thread.sleep(getRetryDelay() + 1000L)
        } catch (e: Exception) {
        }
        // The flag is cleared before requestUpload, so another retry can be scheduled if the
        // upload is still inside the interval.
        synchronized(this) { retryScheduled = false }
        requestUpload(app)
    }

    // Arranca el hilo que sube el respaldo. Si no se puede crear el hilo,
    // soltamos inProgress y tragamos el error.
    private fun startUploadThread(app: Context) {
        try {
            Thread { runUpload(app) }.start()
        } catch (t: Throwable) {
            // lastRunMillis is set so the next request waits out the interval instead of retrying
            // at once.
            synchronized(this) { inProgress = false; lastRunMillis = System.currentTimeMillis() }
        }
    }

    // Cuerpo del hilo de subida.
    private fun runUpload(app: Context) {
        uploadBackup(app)
    }

    // Falla de subida: libera la cola, cuenta el fallo y deja pendiente otra
    // subida, que requestUpload posterga según el intervalo entre intentos.
    private fun onUploadFailed(app: Context) {
        synchronized(this) {
            inProgress = false
            lastRunMillis = System.currentTimeMillis()
            pending = true
            failCount++
        }
        // pending was just set to true, so a new request always follows. requestUpload then delays
        // it because lastRunMillis is fresh.
        val shouldRetry = synchronized(this) { pending.also { pending = false } }
        if (shouldRetry) requestUpload(app)
    }

    private fun uploadBackup(ctx: Context) {
        val payload = try {
            // Only after the restore is settled can an empty phone overwrite the cloud with an
            // empty backup. Before that, an empty phone would erase data that had not been
            // restored yet.
            buildBackupJson(ctx) ?: run {
                // Nada para subir: si la restauración ya se resolvió se sube un
                // respaldo vacío; si no, no se toca la nube.
                if (isRestoredOnce(ctx)) {
                    JSONObject().apply {
                        put("v", 1)
                        put("ts", System.currentTimeMillis())
                        put("listas", JSONArray())
                        put("favoritas", JSONArray())
                    }
                } else {
                    // Nothing is uploaded here, and failCount is left unchanged.
                    synchronized(this) {
                        inProgress = false; lastRunMillis = System.currentTimeMillis()
                    }
                    val shouldRetry = synchronized(this) { pending.also { pending = false } }
                    if (shouldRetry) requestUpload(ctx)
                    return
                }
            }
        } catch (t: Throwable) { onUploadFailed(ctx); return }
        // La subida se cierra exactamente una vez: con la respuesta del servidor
        // o, si no llega, con el timeout de settleAfterDelay.
        val settled = AtomicBoolean(false)
        try {
            // The callback may run on any thread. The settled flag resolves its race with the
            // timeout thread.
            AccountManager2.pushBackup(ctx, payload) { ok ->
                finishUpload(settled, this, ctx, ok)
            }
        } catch (t: Throwable) {
            // Si pushBackup revienta, se cierra la subida como fallida para no
            // dejar inProgress tomado.
            finishUpload(settled, this, ctx, false)
            return
        }
        try {
            Thread { settleAfterDelay(settled, this, ctx) }.start()
        } catch (t: Throwable) {
            // Sin hilo de timeout: la subida se cierra solo con la respuesta.
        }
    }

    // Cierra una subida (solo la primera llamada cuenta): si falló, se
    // encola el próximo intento. Si hubo un cambio en cola, se pide ya la
    // siguiente subida, que respeta el intervalo entre intentos.
    private fun finishUpload(
        settled: AtomicBoolean,
        manager: BackupManager,
        app: Context,
        success: Boolean,
    ) {
        // Only the first of reply, timeout or exception gets past this check.
        if (settled.compareAndSet(false, true)) {
            synchronized(manager) {
                inProgress = false; lastRunMillis = System.currentTimeMillis()
                // A success resets the backoff to 30 s. A failure lengthens it and queues a retry.
                if (!success) { pending = true; failCount++ } else { failCount = 0 }
            }
            if (success) {
                MusicService.logEvent("respaldo: guardado en la cuenta")
            }
            // Reading and clearing pending under one lock lets only one follow-up request come
            // from each queued change.
            val shouldRetry = synchronized(manager) { pending.also { pending = false } }
            if (shouldRetry) requestUpload(app)
        }
    }

    // Serializa listas de usuario + favoritas a JSON.
    // Retorna nulo si no hay nada para guardar.
    private fun buildBackupJson(ctx: Context): JSONObject? {
        // Solo se suben las listas del usuario (owner "user").
        val userLists = PlaylistStore.getPlaylists(ctx).filter { it.owner == "user" }
        val favs = FavoriteStore.getFavorites(ctx)
        if (userLists.isEmpty() && favs.isEmpty()) {
            return null
        }
        return JSONObject().apply {
            put("v", 1)
            put("ts", System.currentTimeMillis())
            put("listas", JSONArray().apply {
                userLists.forEach { p ->
                    put(JSONObject().apply {
                        put("id", p.id); put("name", p.name)
                        put("entries", JSONArray().apply {
                            p.entries.forEach { e ->
                                put(JSONObject().apply {
                                    // A null artist or thumb is stored as "", and the parsers turn
                                    // "" back into null.
                                    put("k", e.key); put("t", e.title); put("a", e.artist ?: "")
                                    put("u", e.uri); put("on", e.online); put("th", e.thumb ?: "")
                                    put("d", e.duration)
                                })
                            }
                        })
                    })
                }
            })
            put("favoritas", JSONArray().apply {
                favs.forEach { f ->
                    put(JSONObject().apply {
                        put("k", f.key); put("t", f.title); put("a", f.artist ?: "")
                        put("u", f.uri); put("on", f.online); put("th", f.thumb ?: "")
                        put("au", f.auto); put("d", f.duration)
                    })
                }
            })
        }
    }

    // --- Restauración (la nube vuelve) -----------------------------------------

    // Una vez puesta esta bandera, la restauración automática ya no se intenta.
    private fun setRestoredOnce(ctx: Context) {
        // apply() writes asynchronously. The in-memory value is visible at once.
        ctx.getSharedPreferences(prefsName, 0).edit()
            .putBoolean(restoredOnceKey, true).apply()
    }

    // Trae el respaldo y lo importa solo si el celular no tiene datos propios.
    // `onDone` corre solo si hubo algo para traer, para avisar una vez nomás.
    private fun restoreFromCloud(ctx: Context, onDone: (() -> Unit)?) {
        // Si ya se resolvió la restauración, ni se pide a la red.
        if (isRestoredOnce(ctx)) return
        AccountManager2.fetchBackup(ctx) { resp ->
            val backup = resp ?: return@fetchBackup
            val lists = parseLists(backup.optJSONArray("listas"))
            val favs = parseFavorites(backup.optJSONArray("favoritas"))
            // An empty cloud backup also leaves the flag unset.
            if (lists.isEmpty() && favs.isEmpty()) return@fetchBackup
            // Doble chequeo al llegar: solo se importa si el celular sigue sin
            // datos propios.
            if (checkHasLocalData(ctx)) { setRestoredOnce(ctx); return@fetchBackup }
            PlaylistStore.importPlaylists(ctx, lists)
            FavoriteStore.addNewFavorites(ctx, favs)
            setRestoredOnce(ctx)
            MusicService.logEvent(
                "respaldo: volvió de la cuenta (${lists.size} listas, ${favs.size} favoritas)"
            )
            // This is reached only after an import, so the notice shows once.
            onDone?.invoke()
        }
    }

    private fun isRestoredOnce(ctx: Context): Boolean =
        ctx.getSharedPreferences(prefsName, 0).getBoolean(restoredOnceKey, false)

    // ¿El celular tiene datos propios? (alguna lista del usuario o favoritas).
    // Las listas de otro owner no cuentan.
    private fun checkHasLocalData(ctx: Context): Boolean {
        val myLists = PlaylistStore.getPlaylists(ctx).filter {
            it.owner == "user"
        }
        if (myLists.isNotEmpty()) return true
        if (FavoriteStore.getFavorites(ctx).isNotEmpty()) return true
        return false
    }

    // Lee listas de usuario desde el JSON del servidor.
    // Cada lista: id + nombre + entries. Las listas sin id se descartan.
    private fun parseLists(arr: JSONArray?): List<PlaylistStore.Playlist> {
        if (arr == null) return emptyList()
        val out = ArrayList<PlaylistStore.Playlist>()
        // Tope de cantidad de listas.
        val maxLists = 500
        // Presupuesto de tamaño total (en caracteres del JSON de cada lista).
        var budget = 512 * 1024
        // Caps are 500 lists of at most 500 entries each, plus a total of 512*1024 = 524,288
        // characters.
        for (i in 0 until minOf(arr.length(), maxLists)) {
            val o = arr.optJSONObject(i) ?: continue
            // La lista que excede el presupuesto corta la lectura.
            val size = o.toString().length
            // This is break, not continue: one oversized list stops reading all the lists after
            // it.
            if (size > budget) break
            budget -= size
            val entries = ArrayList<PlaylistStore.Entry>()
            val ea = o.optJSONArray("entries")
            if (ea != null) {
                val maxEntries = 500
                for (j in 0 until minOf(ea.length(), maxEntries)) {
                    val e = ea.optJSONObject(j) ?: continue
                    entries.add(PlaylistStore.Entry(
                        key = e.optString("k", ""), title = e.optString("t", "Canción"),
                        artist = e.optString("a", "").takeIf { it.isNotEmpty() },
                        uri = e.optString("u", ""), online = e.optBoolean("on", true),
                        thumb = e.optString("th", "").takeIf { it.isNotEmpty() },
                        duration = e.optLong("d", 0L),
                    ))
                }
            }
            val id = o.optString("id", "")
            // A list without an id still used up part of the budget above.
            if (id.isEmpty()) continue
            out.add(PlaylistStore.Playlist(
                id, o.optString("name", "Lista"),
                "user",
                entries.filter { it.uri.isNotEmpty() },
                "",
            ))
        }
        return out
    }

    // Lee favoritas desde el JSON del servidor, con techo de 500 y el mismo
    // presupuesto de tamaño que las listas.
    private fun parseFavorites(arr: JSONArray?): List<FavoriteStore.Favorite> {
        if (arr == null) return emptyList()
        val out = ArrayList<FavoriteStore.Favorite>()
        val maxFavs = 500
        // Presupuesto de tamaño total (en caracteres del JSON de cada favorita).
        var budget = 512 * 1024
        for (i in 0 until minOf(arr.length(), maxFavs)) {
            val f = arr.optJSONObject(i) ?: continue
            val size = f.toString().length
            if (size > budget) break
            budget -= size
            val u = f.optString("u", "")
            if (u.isEmpty()) continue
            out.add(FavoriteStore.Favorite(
                key = f.optString("k", ""),
                title = f.optString("t", "Canción"),
                artist = f.optString("a", "").takeIf { it.isNotEmpty() },
                uri = u,
                online = f.optBoolean("on", true),
                thumb = f.optString("th", "").takeIf { it.isNotEmpty() },
                auto = f.optBoolean("au", false),
                duration = f.optLong("d", 0L),
            ))
        }
        // Favorites without a key are dropped only here, so they still count toward the 500 cap
        // and the budget.
        return out.filter { it.key.isNotEmpty() }
    }

    // Desde una Activity: si el celular no tiene datos propios, trae la nube y
    // avisa con un Toast.
    fun restoreForActivity(activity: Activity) {
        val ctx = activity.applicationContext
        if (!AccountManager2.hasAccount(ctx)) return
        // Local data settles the restore. From now on an emptied phone may upload an empty backup.
        if (checkHasLocalData(ctx)) {
            setRestoredOnce(ctx)
            return
        }
        // The callback may run off the UI thread. isFinishing avoids showing a Toast for a closing
        // activity.
        restoreFromCloud(ctx) { activity.runOnUiThread { if (!activity.isFinishing) Toast.makeText(activity, "Tus listas y favoritas volvieron de tu cuenta", Toast.LENGTH_LONG).show() } }
    }

    // Al crear/entrar a la cuenta: si el celular ya tiene datos, importa lo que
    // haya en la nube y vuelve a subir el resultado; si no, restaura.
    fun restoreOrSyncFrom(ctx: Context) {
        val app = ctx.applicationContext
        if (!AccountManager2.hasAccount(app)) return
        if (checkHasLocalData(app)) {
            // When local data exists, the cloud data is imported into the local data and the
            // result is uploaded, instead of a restore.
            AccountManager2.fetchBackup(app) { resp ->
                val backup = resp ?: return@fetchBackup
                if (backup != null) {
                    val cloudLists = parseLists(backup.optJSONArray("listas"))
                    val cloudFavs = parseFavorites(backup.optJSONArray("favoritas"))
                    if (cloudLists.isNotEmpty() || cloudFavs.isNotEmpty()) {
                        PlaylistStore.importPlaylists(app, cloudLists)
                        FavoriteStore.addNewFavorites(app, cloudFavs)
                    }
                }
                // The flag is set once the fetch returned a backup, even an empty one.
                setRestoredOnce(app)
                // lastRunMillis=0: la subida que sigue no espera el intervalo
                // entre intentos.
                synchronized(this) { lastRunMillis = 0 }
                requestUpload(app)
            }
            return
        }
        restoreFromCloud(app, null)
    }
}

package com.galsanor.app

import android.app.Activity
import android.content.Context
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

/**
 * Respaldo de listas y favoritas en la cuenta del usuario (ServerLink).
 * En segundo plano: al iniciar sesión restaura (una vez) y, cada cambio local, sube un
 * snapshot con freno anti-abuso (máx. una subida cada 30 s; los cambios seguidos se
 * acumulan y se manda una sola con el estado más fresco). Guest = no toca nada.
 */
object BackupSync {
    private const val PREFS = "atomdown"
    private const val KEY_RESTORED = "backup_restored_once"   // ya restauré una vez este dispositivo
    private const val BRAKE_MS = 30_000L                       // base 30 s entre subidas; crece con fallos

    // race-safe ante push concurrentes + anti-abuso (doble toque): una sola en vuelo,
    // mínimo brakeMs() entre subidas, un "repetir tras esto" si hubo cambios seguidos.
    @Volatile private var lastPushMs = 0L
    @Volatile private var pushing = false
    @Volatile private var pushAgain = false
    @Volatile private var trailing = false   // hay una subida diferida programada (lo único que ejecuta el trailing)
    @Volatile private var failStreak = 0   // fallos seguidos → enfría el freno para no martillar

    // Hay datos locales propios: listas del usuario o favoritas.
    private fun hasLocal(ctx: Context): Boolean =
        PlaylistsStore.all(ctx).any { it.owner == "user" } || FavoritesStore.all(ctx).isNotEmpty()

    /** Tiempo mínimo entre subidas: crece con los fallos seguidos. */
    private fun brakeMs() = when { failStreak >= 4 -> 300_000L; failStreak == 3 -> 120_000L; failStreak == 2 -> 60_000L; else -> BRAKE_MS }

    /**
     * Returns at once when there is no account, a push is in flight or the brake is active;
     * otherwise it uploads from the caller's thread.
     */
    fun pushSoon(ctx: Context) {
        val app = ctx.applicationContext
        if (!ServerLink.hasAccount(app)) return               // anónimo: sin forzar nada
        val now = System.currentTimeMillis()
        synchronized(this) {
            if (pushing) { pushAgain = true; return }         // ya hay una subida en vuelo: repetir después
            if (now - lastPushMs < brakeMs()) {
                pushAgain = true
                // UNA sola subida diferida acumula los cambios hasta que se libere el freno.
                if (!trailing) { trailing = true; Thread {
                    // The extra second lets the re-entry clear the brake window counted from the
                    // lastPushMs seen before sleeping. If a push lands meanwhile, the re-entry
                    // just queues again.
                    try { Thread.sleep(brakeMs() + 1000) } catch (e: Exception) {}
                    // trailing is cleared before re-entering so that, if still braked, pushSoon
                    // can schedule a fresh deferred push instead of dropping the change.
                    synchronized(this) { trailing = false }; pushSoon(app)
                }.start() }
                return
            }
            pushing = true
        }
        doPush(app)
    }

    private fun doPush(app: Context) {
        // snapshot DENTRO del slot (estado más fresco). Sin listas/favoritas y sin restauración
        // previa NO se sube vacío: se libera el slot y se sigue. Tras restaurar una vez
        // (restoredOnce) ya se sube el estado actual siempre — así un borrado legítimo llega al server.
        val payload = buildPayload(app) ?: run {
            if (!restoredOnce(app)) {
                // An empty skip still stamps lastPushMs, so the brake applies even though nothing
                // was sent; a queued pushAgain is consumed here and re-enters pushSoon.
                val again = synchronized(this) {
                    pushing = false; lastPushMs = System.currentTimeMillis()
                    val a = pushAgain; pushAgain = false; a
                }
                if (again) pushSoon(app)
                return
            }
            // post-restore, todavía vacío: igual se sube (vaciado real lo mandó el usuario)
            JSONObject().apply { put("v", 1); put("ts", System.currentTimeMillis()); put("listas", JSONArray()); put("favoritas", JSONArray()) }
        }
        ServerLink.uploadBackup(app, payload) { ok ->
            synchronized(this) {
                pushing = false; lastPushMs = System.currentTimeMillis()
                // si falla, se repite después y el freno crece con cada fallo seguido
                if (!ok) { pushAgain = true; failStreak++ } else { failStreak = 0 }
            }
            if (ok) MusicService.diagAppend("respaldo: guardado en la cuenta")
            // Read and clear pushAgain in one lock so that any number of queued changes yields
            // exactly one follow-up push.
            val again = synchronized(this) { val a = pushAgain; pushAgain = false; a }
            if (again) pushSoon(app)
        }
    }

    /** Llamar al iniciar sesión (o al abrir la app con sesión viva): con locales, trae el respaldo,
     *  lo importa si trae datos y después sube; sin locales, restaura UNA vez. */
    fun onSession(ctx: Context) {
        val app = ctx.applicationContext
        if (!ServerLink.hasAccount(app)) return
        // serie secuencial pura: restore (si corresponde) → pushSoon. Nunca feeds concurrentes.
        if (hasLocal(app)) {
            // The backup is imported before pushing, so the snapshot uploaded afterwards is built
            // from the stores after import.
            ServerLink.fetchBackup(app) { datos ->
                if (datos == null) return@fetchBackup                // sin red o falla: no se marca ni se pisa la nube
                val lists = parseLists(datos.optJSONArray("listas"))
                val favs = parseFavs(datos.optJSONArray("favoritas"))
                if (lists.isNotEmpty() || favs.isNotEmpty()) {
                    PlaylistsStore.importAll(app, lists); FavoritesStore.importAll(app, favs)
                }
                markRestored(app)                                  // restore RESUELTO (registro o datos)
                // With lastPushMs at 0, now − 0 always exceeds the brake, so the next pushSoon
                // uploads unless a push is already in flight.
                synchronized(this) { lastPushMs = 0L }             // sin freno: la subida post-restore sale ya
                pushSoon(app)
            }
        } else restore(app, null)
    }

    /** Llamar al abrir la app (con sesión viva, p.ej. ya logueado): solo restaura si este
     *  dispositivo está virgen. Avisa al usuario cuando sí trae datos del respaldo. */
    fun checkRestore(activity: Activity) {
        val app = activity.applicationContext
        if (!ServerLink.hasAccount(app)) return
        if (hasLocal(app)) { markRestored(app); return }        // ya tiene datos propios: respeta, nada que restaurar
        // restore only invokes the callback after an actual import, so the toast never shows for a
        // missing, empty or skipped backup.
        restore(app) {                              // callback puede venir del hilo de red → volver a UI
            activity.runOnUiThread {
                if (!activity.isFinishing) Toast.makeText(activity,
                    "Tus listas y favoritas volvieron de tu cuenta", Toast.LENGTH_LONG).show()
            }
        }
    }

    // Dispositivo virgen: si ya se restauró una vez, nunca más (evita pisar cambios locales posteriores).
    private fun restoredOnce(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_RESTORED, false)
    private fun markRestored(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_RESTORED, true).apply()
    }

    private fun restore(app: Context, onRestored: (() -> Unit)?) {
        if (restoredOnce(app)) return
        ServerLink.fetchBackup(app) { datos ->
            if (datos == null) return@fetchBackup                          // error: seguimos normal, NO marcamos
            val lists = parseLists(datos.optJSONArray("listas"))
            val favs = parseFavs(datos.optJSONArray("favoritas"))
            if (lists.isEmpty() && favs.isEmpty()) return@fetchBackup      // respaldo vacío: no pisamos nada, no marcamos
            // Local data may appear while the fetch is in flight; recheck here so a late import
            // never overwrites it, and mark as restored so it is not retried.
            if (hasLocal(app)) { markRestored(app); return@fetchBackup }   // race: ganó lo local, no pisar
            PlaylistsStore.importAll(app, lists)
            FavoritesStore.importAll(app, favs)
            markRestored(app)
            MusicService.diagAppend("respaldo: volvió de la cuenta (${lists.size} listas, ${favs.size} favoritas)")
            onRestored?.invoke()
        }
    }

    private fun buildPayload(ctx: Context): JSONObject? {
        // Only "user" playlists are backed up, the same filter hasLocal uses.
        val playlists = PlaylistsStore.all(ctx).filter { it.owner == "user" }
        val favs = FavoritesStore.all(ctx)
        if (playlists.isEmpty() && favs.isEmpty()) return null
        val root = JSONObject()
        root.put("v", 1)
        root.put("ts", System.currentTimeMillis())
        val pjs = JSONArray()
        for (p in playlists) {
            val pj = JSONObject()
            pj.put("id", p.id); pj.put("name", p.name)
            val ents = JSONArray()
            for (e in p.entries) {
                val ej = JSONObject()
                // A null artist or thumb is sent as "", and the parsers turn "" back into null, so
                // the round trip keeps the nulls.
                ej.put("k", e.key); ej.put("t", e.title); ej.put("a", e.artist ?: "")
                ej.put("u", e.uri); ej.put("on", e.online); ej.put("th", e.thumb ?: ""); ej.put("d", e.dur)
                ents.put(ej)
            }
            pj.put("entries", ents)
            pjs.put(pj)
        }
        root.put("listas", pjs)
        val fjs = JSONArray()
        for (f in favs) {
            val fj = JSONObject()
            fj.put("k", f.key); fj.put("t", f.title); fj.put("a", f.artist ?: "")
            fj.put("u", f.uri); fj.put("on", f.online); fj.put("th", f.thumb ?: ""); fj.put("au", f.auto); fj.put("d", f.dur)
            fjs.put(fj)
        }
        root.put("favoritas", fjs)
        return root
    }

    private fun parseLists(arr: JSONArray?): List<PlaylistsStore.Playlist> {
        if (arr == null) return emptyList()
        val out = mutableListOf<PlaylistsStore.Playlist>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val ents = mutableListOf<PlaylistsStore.Entry>()
            val ea = o.optJSONArray("entries")
            if (ea != null) for (j in 0 until ea.length()) {
                val e = ea.optJSONObject(j) ?: continue
                ents.add(PlaylistsStore.Entry(e.optString("k", ""), e.optString("t", "Canción"),
                    e.optString("a", "").ifEmpty { null }, e.optString("u", ""),
                    e.optBoolean("on", true), e.optString("th", "").ifEmpty { null }, e.optLong("d", 0L)))
            }
            // Entries are parsed before the id check; a playlist without an id is dropped whole.
            // Owner is forced to "user", so restored lists count as local and are re-uploaded.
            val id = o.optString("id", ""); if (id.isEmpty()) continue
            out.add(PlaylistsStore.Playlist(id, o.optString("name", "Lista"),
                "user", ents.filter { it.uri.isNotEmpty() }, ""))
        }
        return out
    }

    private fun parseFavs(arr: JSONArray?): List<FavoritesStore.Fav> {
        if (arr == null) return emptyList()
        val out = mutableListOf<FavoritesStore.Fav>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val uri = o.optString("u", ""); if (uri.isEmpty()) continue
            out.add(FavoritesStore.Fav(o.optString("k", ""), o.optString("t", "Canción"),
                o.optString("a", "").ifEmpty { null }, uri, o.optBoolean("on", true),
                o.optString("th", "").ifEmpty { null }, o.optBoolean("au", false), o.optLong("d", 0L)))
        }
        // Favorites need both a uri (checked above) and a key; either one missing drops the item.
        return out.filter { it.key.isNotEmpty() }
    }
}

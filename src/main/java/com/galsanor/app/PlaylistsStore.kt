package com.galsanor.app

import android.content.Context
import android.net.Uri

/**
 * Listas de reproducción guardadas en el teléfono. Modelo:
 *  - Playlist { id, name, owner, entries: List<Entry>, day } en SharedPreferences,
 *    clave `playlists_json` (lista completa codificada en JSON).
 *  - Entry { key (FavoritesStore.keyOf), title, artist, uri, online, thumb, dur }.
 *
 * owner: `OWNER_LOKY` (lista generada por la app) vs `OWNER_USER` (lista del
 * usuario). La importación solo agrega listas de usuario.
 *
 * Cada guardado deja una copia `.bak` del estado anterior y avisa a `BackupSync`.
 */
object PlaylistsStore {

    private const val PREFS = "atomdown"
    private const val KEY_LISTS = "playlists_json"

    /** Lista generada/mantenida por loky. */
    const val OWNER_LOKY = "loky"
    /** Lista creada/editada por el usuario. */
    const val OWNER_USER = "user"

    /** Referencia a una pista dentro de una lista. */
    data class Entry(
        val key: String,
        val title: String,
        val artist: String?,
        val uri: String,
        val online: Boolean,
        val thumb: String?,
        /** Duración en ms (0 = desconocida). */
        val dur: Long = 0,
    )

    /** Una lista de reproducción. */
    data class Playlist(
        val id: String,
        val name: String,
        val owner: String,
        val entries: List<Entry>,
        val day: String,
    )

    /** Identidad estable de una pista (la misma función que usa Favoritos). */
    fun keyOf(uri: Uri, online: Boolean): String = FavoritesStore.keyOf(uri, online)

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Devuelve todas las listas, en el orden en que se guardaron. */
    @Synchronized
    fun all(ctx: Context): List<Playlist> {
        val raw = prefs(ctx).getString(KEY_LISTS, null) ?: return emptyList()
        val arr = try {
            org.json.JSONArray(raw)
        } catch (e: Exception) {
            // Si el JSON principal se corrompió, rescatar la copia .bak.
            val bak = prefs(ctx).getString("${KEY_LISTS}_bak", null)
            // With no backup, the original parse error is rethrown only to reach the catch below.
            // A corrupt main value with no backup therefore yields an empty list.
            try {
                if (bak == null) throw e
                org.json.JSONArray(bak)
            } catch (_: Exception) {
                return emptyList()
            }
        }
        val out = mutableListOf<Playlist>()
        for (i in 0 until arr.length()) {
            // Items that are not objects, entries without "k" or "u", and lists without "id" are
            // dropped one at a time; everything else still loads.
            val o = arr.optJSONObject(i) ?: continue
            try {
                val entryArr = o.optJSONArray("e") ?: org.json.JSONArray()
                val entries = mutableListOf<Entry>()
                for (j in 0 until entryArr.length()) {
                    val e = entryArr.optJSONObject(j) ?: continue
                    try {
                        entries += Entry(
                            key = e.getString("k"),
                            title = e.optString("t", "Canción"),
                            artist = e.optString("a", "").ifBlank { null },
                            uri = e.getString("u"),
                            online = e.optBoolean("on", false),
                            thumb = e.optString("th", "").ifBlank { null },
                            // Duración (ms) tal cual se guardó; 0 = desconocida.
                            dur = e.optLong("d", 0L),
                        )
                    } catch (_: Exception) { /* entrada corrompida: se omite */ }
                }
                out += Playlist(
                    id = o.getString("id"),
                    name = o.optString("n", "Lista"),
                    owner = o.optString("ow", OWNER_USER),
                    entries = entries,
                    day = o.optString("d", ""),
                )
            } catch (_: Exception) { /* una lista corrompida: se omite, el resto sigue intacto */ }
        }
        return out
    }

    /**
     * This is reached from other synchronized methods of this object. The monitor is reentrant, so
     * the read in all() and this write happen under one lock, and concurrent edits cannot
     * interleave.
     */
    @Synchronized
    private fun saveAll(ctx: Context, lists: List<Playlist>) {
        val arr = org.json.JSONArray()
        for (p in lists) {
            val o = org.json.JSONObject()
            o.put("id", p.id)
            o.put("n", p.name)
            o.put("ow", p.owner)
            o.put("d", p.day)
            val ea = org.json.JSONArray()
            for (e in p.entries) {
                val eo = org.json.JSONObject()
                eo.put("k", e.key)
                eo.put("t", e.title)
                eo.put("a", e.artist ?: "")
                eo.put("u", e.uri)
                eo.put("on", e.online)
                eo.put("th", e.thumb ?: "")
                // Duración de la pista (ms); 0 = desconocida.
                eo.put("d", e.dur)
                ea.put(eo)
            }
            o.put("e", ea)
            arr.put(o)
        }
        // The backup and the new lists go through the same editor, so both values change together.
        // The backup only takes the previous text if it still parses, so an unreadable main value
        // never replaces a good backup.
        val ed = prefs(ctx).edit()
        // Copia del estado anterior (si es JSON válido) antes de sobrescribir.
        prefs(ctx).getString(KEY_LISTS, null)?.takeIf { it.isNotEmpty() }
            ?.let { try { org.json.JSONArray(it); ed.putString("${KEY_LISTS}_bak", it) } catch (_: Exception) {} }
        ed.putString(KEY_LISTS, arr.toString()).apply()
        BackupSync.pushSoon(ctx)
    }

    /** Lista por id, o null si no existe. */
    @Synchronized
    fun get(ctx: Context, id: String): Playlist? = all(ctx).find { it.id == id }

    /** Crea o reemplaza una lista completa (idempotente por `id`). */
    @Synchronized
    fun put(ctx: Context, playlist: Playlist) {
        val current = all(ctx).toMutableList()
        val idx = current.indexOfFirst { it.id == playlist.id }
        // Replacing in place keeps the list's position in the stored order, while a new id goes at
        // the end.
        if (idx >= 0) current[idx] = playlist else current += playlist
        saveAll(ctx, current)
    }

    /** Elimina una lista por id. */
    @Synchronized
    fun delete(ctx: Context, id: String) {
        saveAll(ctx, all(ctx).filter { it.id != id })
    }

    /**
     * Agrega varias listas de usuario de golpe. No pisa ninguna que ya exista
     * (por id); si no hay nada nuevo, no se guarda nada.
     */
    @Synchronized
    fun importAll(ctx: Context, lists: List<Playlist>) {
        val current = all(ctx)
        val existingIds = current.map { it.id }.toHashSet()
        // Incoming lists owned by OWNER_LOKY are dropped, and an id already stored wins over the
        // incoming copy.
        val fresh = lists.filter { it.owner == OWNER_USER && it.id !in existingIds }
        // Returning early avoids rewriting the backup and calling BackupSync when nothing changed.
        if (fresh.isEmpty()) return
        saveAll(ctx, current + fresh)
    }

    /** Crea una lista de usuario vacía con un id nuevo y la persiste. Devuelve la lista creada. */
    @Synchronized
    fun createUserList(ctx: Context, name: String): Playlist {
        val p = Playlist(
            id = "user_${System.currentTimeMillis()}",
            name = name,
            owner = OWNER_USER,
            entries = emptyList(),
            day = "",
        )
        put(ctx, p)
        return p
    }

    /** Agrega una entrada al final de una lista. Devuelve false si la lista no existe o la clave ya estaba. */
    @Synchronized
    fun addEntry(ctx: Context, id: String, entry: Entry): Boolean {
        val p = get(ctx, id) ?: return false
        // Keys are unique within one list, so adding the same track twice returns false and saves
        // nothing.
        if (p.entries.any { it.key == entry.key }) return false
        put(ctx, p.copy(entries = p.entries + entry))
        return true
    }

    /** Quita una entrada por clave. */
    @Synchronized
    fun removeEntry(ctx: Context, id: String, key: String) {
        val p = get(ctx, id) ?: return
        put(ctx, p.copy(entries = p.entries.filter { it.key != key }))
    }

    /** Renombra una lista. */
    @Synchronized
    fun rename(ctx: Context, id: String, name: String) {
        val p = get(ctx, id) ?: return
        put(ctx, p.copy(name = name))
    }

    /**
     * Mueve una entrada (buscada por clave) `delta` posiciones.
     * Si el destino queda fuera de la lista no hace nada.
     */
    @Synchronized
    fun moveEntry(ctx: Context, id: String, key: String, delta: Int) {
        val p = get(ctx, id) ?: return
        val idx = p.entries.indexOfFirst { it.key == key }
        if (idx < 0) return
        val target = idx + delta
        // The target must be a valid index of the original list. After removeAt it is at most the
        // new size, so add() stays in range.
        if (target !in p.entries.indices) return
        val mutable = p.entries.toMutableList()
        // Example: with entries [A, B, C], moving A by delta 2 gives target 2. After the removal
        // the list is [B, C], and add(2) makes it [B, C, A].
        val moved = mutable.removeAt(idx)
        mutable.add(target, moved)
        put(ctx, p.copy(entries = mutable))
    }

    /** Vacía una lista (sin borrar la lista, solo sus pistas). */
    @Synchronized
    fun clearEntries(ctx: Context, id: String) {
        val p = get(ctx, id) ?: return
        put(ctx, p.copy(entries = emptyList()))
    }
}

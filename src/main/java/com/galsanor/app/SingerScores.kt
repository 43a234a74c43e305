/*
 * Counts how often each singer is used as a soloist ("s") or through title plays ("p"), keeping
 * all counts as one JSON object in SharedPreferences. Every record goes through incrementCount,
 * which loads the whole object, bumps one counter and saves it trimmed to 300 entries; each write
 * keeps the previous valid JSON under a backup key that reads fall back to. Removing a singer
 * stores its total at that moment, and getSuggestions hides it until enough new uses accrue.
 */
package com.galsanor.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

object SingerScores {

    private const val PREFS_FILE = "atomdown"
    private const val SCORE_KEY = "singer_score_v1"
    private const val SCORE_BAK_KEY = "singer_score_v1_bak"
    private const val REMOVED_KEY = "singer_removed_v1"
    private const val REMOVED_BAK_KEY = "singer_removed_v1_bak"

    /** Mínimo de usos como solista ("s") para sugerir al cantante */
    private const val MIN_SOLO_COUNT = 3
    /** Mínimo de reproducciones ("p") para sugerir al cantante */
    private const val MIN_PLAY_COUNT = 5

    /** Cuando un cantante fue borrado, no vuelve a aparecer hasta sumar N nuevos usos */
    private const val REPEAT_MARGIN = 5

    private fun normalizeKey(singer: String) = CardKeyUtils.normalizeName(singer)

    private fun parseJson(s: String?): JSONObject? {
        if (s.isNullOrBlank()) return null
        return try { JSONObject(s) } catch (_: Exception) { null }
    }

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
    }

    private fun readJson(context: Context, primaryKey: String, backupKey: String): JSONObject {
        val prefs = getPrefs(context)
        // Null, blank or malformed primary text falls through to the backup, then to an empty
        // object, so reads never return null.
        return parseJson(prefs.getString(primaryKey, null))
            ?: parseJson(prefs.getString(backupKey, null))
            ?: JSONObject()
    }

    private fun writeWithBackup(context: Context, key: String, backupKey: String, value: String) {
        val prefs = getPrefs(context)
        // Kotlin's apply scope runs on the editor before the final Editor.apply(), so prefs still
        // returns the committed old value here, which becomes the backup.
        prefs.edit().putString(key, value).apply {
            // El valor anterior, si era JSON válido, queda como respaldo
            val existing = prefs.getString(key, null)
            // An unparseable old value is not copied, leaving the last good backup in place.
            if (existing != null && parseJson(existing) != null) {
                putString(backupKey, existing)
            }
        }.apply()
    }

    @Synchronized
    private fun loadRemoved(context: Context): JSONObject {
        return readJson(context, REMOVED_KEY, REMOVED_BAK_KEY)
    }

    @Synchronized
    private fun loadScores(context: Context): JSONObject {
        return readJson(context, SCORE_KEY, SCORE_BAK_KEY)
    }

    @Synchronized
    private fun saveScores(context: Context, scores: JSONObject) {
        try {
            // Limitar a 300 cantantes
            var result = scores
            // Example: with 305 entries, each ranked by s+p, the five lowest totals are dropped;
            // sortByDescending is stable, so ties keep iteration order.
            if (result.length() > 300) {
                val entries = mutableListOf<Pair<String, Int>>()
                val keys = result.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val obj = result.optJSONObject(key)
                    val count = if (obj != null) obj.optInt("s", 0) + obj.optInt("p", 0) else 0
                    entries.add(key to count)
                }
                // Mantener los 300 más usados
                entries.sortByDescending { it.second }
                val top300 = entries.take(300)
                val trimmed = JSONObject()
                for ((key, _) in top300) {
                    val obj = result.optJSONObject(key)
                    if (obj != null) trimmed.put(key, obj)
                }
                result = trimmed
            }
            val json = result.toString()
            writeWithBackup(context, SCORE_KEY, SCORE_BAK_KEY, json)
        } catch (_: Exception) {}
    }

    @Synchronized
    private fun incrementCount(context: Context, key: String, name: String, isSolo: Boolean) {
        // Blank keys or names are ignored, so nothing is stored under an empty key.
        if (key.isBlank() || name.isBlank()) return
        try {
            val scores = loadScores(context)
            val obj = scores.optJSONObject(key) ?: JSONObject()
            // Stores the latest spelling seen for this key as the display name.
            obj.put("n", if (name.isNotBlank()) name else obj.optString("n"))
            val countKey = if (isSolo) "s" else "p"
            obj.put(countKey, obj.optInt(countKey, 0) + 1)
            obj.put("ts", System.currentTimeMillis())
            scores.put(key, obj)
            saveScores(context, scores)
        } catch (_: Exception) {}
    }

    fun recordTitlePlay(ctx: Context, title: String, artist: String?) {
        try {
            val key = CardKeyUtils.buildBlockKey(title, artist)
            val name = CardKeyUtils.resolveArtist(title, artist)
            incrementCount(ctx, key, name, false)
        } catch (_: Exception) {}
    }

    /**
     * Counts one solo use of the singer; MIN_SOLO_COUNT of them make it a suggestion.
     */
    fun recordSingerScore(ctx: Context, singer: String) {
        try {
            // Solo uses are keyed by the normalized name but keep the trimmed original as display
            // text.
            val key = normalizeKey(singer)
            val name = singer.trim()
            incrementCount(ctx, key, name, true)
        } catch (_: Exception) {}
    }

    @Synchronized
    fun removeSinger(ctx: Context, singer: String) {
        try {
            val key = normalizeKey(singer)
            if (key.isBlank()) return
            val scores = loadScores(ctx)
            // A singer with no score entry is not recorded as removed.
            val obj = scores.optJSONObject(key) ?: return
            val removed = loadRemoved(ctx)
            // The removal marker is the combined total at this moment, not a flag.
            val count = obj.optInt("s", 0) + obj.optInt("p", 0)
            removed.put(key, count)
            writeWithBackup(ctx, REMOVED_KEY, REMOVED_BAK_KEY, removed.toString())
        } catch (_: Exception) {}
    }

    /**
     * Returns up to 16 distinct singer names: welcome artists first, then suggestions.
     */
    fun getTopSingers(ctx: Context): List<String> {
        val result = mutableListOf<String>()
        val seen = mutableSetOf<String>()
        try {
            val welcome = AccountManager2.getWelcomeArtists(ctx)
            for (name in welcome) {
                // Dedup is by normalized key, so the first spelling wins and welcome artists take
                // precedence over suggestions.
                val k = normalizeKey(name)
                if (seen.add(k)) result.add(name)
            }
            val suggestions = getSuggestions(ctx)
            for (name in suggestions) {
                val k = normalizeKey(name)
                if (seen.add(k)) result.add(name)
            }
        } catch (_: Exception) {}
        // The cap is applied after merging, so suggestions fill only what welcome artists leave of
        // the 16 slots.
        return result.take(16)
    }

    /**
     * Returns singers that reached the threshold, most used first:
     * - solo count >= MIN_SOLO_COUNT
     * - OR play count >= MIN_PLAY_COUNT
     * Excludes blocked singers and removed ones (unless REPEAT_MARGIN
     * additional uses since the removal).
     */
    fun getSuggestions(ctx: Context): List<String> {
        val result = mutableListOf<Pair<String, Int>>()
        try {
            val scores = loadScores(ctx)
            val removed = loadRemoved(ctx)
            val keys = scores.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val obj = scores.optJSONObject(key) ?: continue
                val soloCount = obj.optInt("s", 0)
                val playCount = obj.optInt("p", 0)
                // Either threshold suffices: s=2, p=5 passes; s=2, p=4 is skipped.
                if (soloCount < MIN_SOLO_COUNT && playCount < MIN_PLAY_COUNT) continue
                val name = obj.optString("n", "")
                if (name.isBlank()) continue
                if (CardKeyUtils.isBlocked(ctx, name, name)) continue
                if (removed.has(key)) {
                    val removedAt = removed.optInt(key, 0)
                    // Example: removed at a total of 7, the singer returns only once s+p reaches
                    // 12.
                    if (soloCount + playCount < removedAt + REPEAT_MARGIN) continue
                }
                result.add(name to (soloCount + playCount))
            }
        } catch (_: Exception) {}
        // Ranking uses the combined total; a failure midway still returns what was collected.
        return result.sortedByDescending { it.second }.map { it.first }
    }
}

/*
 * Saves the current playback queue with its position, plus a list of recent positions for
 * individual episodes, as JSON strings in the "podcast_progress" preferences. Each of these two
 * keys has a backup key that receives the previous value when it still parses. Readers try the
 * main key first and fall back to the backup. saveSession writes the session and then moves the
 * current episode to the front of the episode list. clearSession removes the session and that
 * episode's entry. getResumePoint and getSavedPosition are the read side.
 */
package com.galsanor.app

import android.content.Context
import android.net.Uri
import org.json.JSONObject

object PodcastProgress {

  private const val PROGRESS_PREFS  = "podcast_progress"
  private const val SESSION_KEY     = "session"
  private const val SESSION_BACKUP_KEY = "session_bak"
  private const val EPISODES_KEY    = "episodes"
  private const val EPISODES_BACKUP_KEY = "episodes_bak"
  private const val MAX_EPISODES    = 60

  data class Saved(
    val epUri:        String,
    val epTitle:      String,
    val showName:     String,
    val showArt:      String?,
    val items:        List<MusicService.QueueItem>,
    val index:        Int,
    val posMs:        Int,
    val durMs:        Int,
    val updatedAt:    Long
  )

  private fun prefs(ctx: Context) =
    ctx.getSharedPreferences(PROGRESS_PREFS, Context.MODE_PRIVATE)

  /**
   * Returns null when the input is null, is not valid JSON, has no "items" array, or yields no
   * usable items. Entries with a blank "u" are skipped, and any other entry that throws is also
   * skipped.
   */
  private fun parseSession(json: String?): Saved? {
    if (json == null) return null
    return try {
      val obj = JSONObject(json)
      val arr = obj.optJSONArray("items") ?: return null
      val items = mutableListOf<MusicService.QueueItem>()
      for (i in 0 until arr.length()) {
        try {
          val it = arr.getJSONObject(i)
          val uri = it.optString("u").takeIf { it.isNotBlank() }?.let { Uri.parse(it) } ?: continue
          items.add(MusicService.QueueItem(
            contentUri    = uri,
            displayTitle  = it.optString("t"),
            thumbnailUrl  = it.optString("th").takeIf { s -> s.isNotBlank() },
            artistName    = it.optString("a").takeIf { s -> s.isNotBlank() },
            artworkUrl    = it.optString("art").takeIf { s -> s.isNotBlank() },
            duration      = it.optInt("d")
          ))
        } catch (e: Exception) { /* advance past bozuk giriş */ }
      }
      if (items.isEmpty()) return null
      // A stored idx that falls outside the parsed list is clamped. With 3 items, idx 5 becomes 2
      // and -1 becomes 0.
      val index = obj.optInt("idx").coerceIn(0, items.lastIndex)
      Saved(
        epUri     = items[index].contentUri.toString(),
        epTitle   = items[index].displayTitle,
        showName  = items[index].artistName ?: "",
        showArt   = items[index].artworkUrl ?: items[index].thumbnailUrl,
        items     = items,
        index     = index,
        posMs     = obj.optInt("pos"),
        durMs     = obj.optInt("dur"),
        updatedAt = obj.optLong("at")
      )
    } catch (e: Exception) { null }
  }

  private fun parseEpisodes(json: String?): List<EpProg>? {
    if (json == null) return null
    val list = mutableListOf<EpProg>()
    // Only a top-level parse failure returns null. A valid "[]" returns an empty list, so
    // loadEpisodes does not fall back to the backup in that case.
    val arr = try { org.json.JSONArray(json) } catch (e: Exception) { return null }
    for (i in 0 until arr.length()) {
      try {
        val obj = arr.optJSONObject(i) ?: continue
        val uri = obj.optString("u")
        if (uri.isNotBlank()) list.add(
          EpProg(
            uri   = uri,
            posMs = obj.optInt("p"),
            durMs = obj.optInt("d"),
            at    = obj.optLong("at")
          )
        )
      } catch (e: Exception) { /* skip bozuk giriş */ }
    }
    return list
  }

  /**
   * Locks on the PodcastProgress object. clearSession already holds that lock when it calls here,
   * which works because the monitor is reentrant.
   */
  @Synchronized
  private fun loadSession(ctx: Context): Saved? {
    val p = prefs(ctx)
    return parseSession(p.getString(SESSION_KEY, null))
      ?: parseSession(p.getString(SESSION_BACKUP_KEY, null))
  }

  private data class EpProg(
    val uri:   String,
    val posMs: Int,
    val durMs: Int,
    val at:    Long
  )

  private fun loadEpisodes(ctx: Context): List<EpProg> {
    val p = prefs(ctx)
    return parseEpisodes(p.getString(EPISODES_KEY, null))
      ?: parseEpisodes(p.getString(EPISODES_BACKUP_KEY, null))
      ?: emptyList()
  }

  private fun saveEpisodes(ctx: Context, episodes: List<EpProg>) {
    try {
      val arr = org.json.JSONArray()
      // New entries are added at index 0, so take(60) drops the oldest ones.
      episodes.take(MAX_EPISODES).forEach { e ->
        arr.put(JSONObject()
          .put("u",  e.uri)
          .put("p",  e.posMs)
          .put("d",  e.durMs)
          .put("at", e.at))
      }
      val p = prefs(ctx)
      val previous = p.getString(EPISODES_KEY, null)
      val editor = p.edit().putString(EPISODES_KEY, arr.toString())
      val previousValid = previous != null && try { org.json.JSONArray(previous); true } catch (e: Exception) { false }
      // The backup receives the old main value only when it parses, so corrupt data never replaces
      // a good backup.
      if (previous != null && previousValid) editor.putString(EPISODES_BACKUP_KEY, previous)
      editor.apply()
    } catch (e: Exception) { /* silent */ }
  }

  /**
   * This throttle state lives only in memory and starts empty after a process restart.
   */
  private var lastSaveTime: Long = 0L
  private var lastSavedUri: String? = null
  private var lastSavedPos: Int = -1

  // Oturumu siler; oturumdaki bölümün ilerleme kaydını da listeden çıkarır.
  @Synchronized
  fun clearSession(ctx: Context) {
    try {

      val sess = loadSession(ctx)
      // Only the entry for the session's current episode is removed. The other episode positions
      // stay.
      sess?.epUri?.let { uri ->
        val episodes = loadEpisodes(ctx).filter { it.uri != uri }
        saveEpisodes(ctx, episodes)
      }

      // Both keys are removed so that loadSession cannot fall back to the old backup.
      prefs(ctx).edit().remove(SESSION_KEY).remove(SESSION_BACKUP_KEY).apply()
    } catch (e: Exception) { /* silent */ }
    // With the uri cleared, the next saveSession cannot match it and so is never throttled.
    lastSavedUri = null
    lastSavedPos = -1
  }

  fun getResumePoint(ctx: Context): Saved? {
    val s = loadSession(ctx) ?: return null
    // 30 saniyeden kısa ya da %97'si dinlenmiş bölüm için devam noktası döndürülmez.
    if (s.posMs < 30_000) return null
    // A durMs of 0 or less means the length is unknown, and then only the 30-second rule applies.
    // For example, with durMs 600000 the cutoff is 582000.
    if (s.durMs > 0 && s.posMs >= s.durMs * 97 / 100) return null
    return s
  }

  // Sırayı ve konumu kaydeder; aynı bölüm için sık gelen kayıtlar force olmadan atlanır.
  @Synchronized
  fun saveSession(
    ctx:    Context,
    items:  List<MusicService.QueueItem>,
    index:  Int,
    posMs:  Int,
    durMs:  Int,
    force:  Boolean = false
  ) {
    // Invalid arguments are ignored without a write.
    if (items.isEmpty() || index < 0 || index >= items.size || posMs < 0) return
    val uri = items[index].contentUri.toString()
    val now = System.currentTimeMillis()
    // A save is skipped only when all three conditions hold together. Example: 5 s after saving
    // pos 60000, a call at 64000 is skipped, but a call at 90000 is saved.
    if (!force && uri == lastSavedUri && now - lastSaveTime < 10_000 && kotlin.math.abs(posMs - lastSavedPos) < 15_000) return
    // These fields are set before the write, so even a write that fails restarts the throttle
    // window.
    lastSaveTime = now
    lastSavedPos = posMs
    lastSavedUri = uri
    try {
      val arr = org.json.JSONArray()
      for (qi in items) {
        arr.put(JSONObject()
          .put("u",   qi.contentUri.toString())
          .put("t",   qi.displayTitle)
          .put("th",  qi.thumbnailUrl ?: "")
          .put("a",   qi.artistName ?: "")
          .put("art", qi.artworkUrl ?: "")
          .put("d",   qi.duration))
      }
      val session = JSONObject()
        .put("items", arr)
        .put("idx", index).put("pos", posMs).put("dur", durMs).put("at", now)
      val p = prefs(ctx)
      val previous = p.getString(SESSION_KEY, null)
      val editor = p.edit().putString(SESSION_KEY, session.toString())
      val previousValid = previous != null && try { JSONObject(previous); true } catch (e: Exception) { false }
      if (previous != null && previousValid) editor.putString(SESSION_BACKUP_KEY, previous)
      editor.apply()

      // geçerli bölümün konumunu giriş başına ilerledikçe sakla
      val episodes = loadEpisodes(ctx).filter { it.uri != uri }.toMutableList()
      // Tamamlandı: son konumu saklamayın; liste başına geri kazanmayın.
      if (durMs <= 0 || posMs < durMs * 97 / 100) {
        episodes.add(0, EpProg(uri, posMs, durMs, now))
      }
      saveEpisodes(ctx, episodes)
    } catch (e: Exception) { /* silent */ }
  }

  fun getSavedPosition(ctx: Context, uri: String): Int {
    val s = loadSession(ctx)
    // A session match takes priority and gives 0 for a finished episode. Unlike getResumePoint,
    // there is no 30-second minimum here. With no match, the episode list is searched, and an
    // unknown uri gives 0.
    if (s?.epUri == uri) return if (s.durMs > 0 && s.posMs >= s.durMs * 97 / 100) 0 else s.posMs
    return loadEpisodes(ctx).firstOrNull { it.uri == uri }?.posMs ?: 0
  }
}

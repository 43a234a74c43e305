/*
 * Builds music recommendation lists by running searches through NewPipe extractor service 0,
 * filtering the results against listening history, exclusion sets and the kids and title filters,
 * and saving some of them to PlaylistStore. Each asynchronous entry point starts a plain Thread
 * that fills per-source queues, interleaves them round-robin up to a cap, then pads with deferred
 * "soft" matches, limits repeats per artist and shuffles before calling the callback on that
 * worker thread. refreshDailyPlaylists and refreshReco decide when the stored playlists are
 * rebuilt. Overlapping requests are held off by volatile flags and a shared request counter, and
 * only the latest request may save.
 */
package com.galsanor.app

import android.content.Context
import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem

/**
 * Singleton whose volatile fields are read and written both by the caller's thread and by the
 * worker threads' callbacks.
 */
object AppRater {

    /**
     * Set by refreshDailyPlaylists when it starts a reco request. It is cleared by that request's
     * callback, or forcibly once lastRequestTime is more than 150 s old.
     */
    @Volatile
    private var requestInFlight = false
    /**
     * Busy flag for refreshReco only. A second call while it is set returns false at once.
     */
    @Volatile
    private var isFetching = false
    /**
     * Wall-clock start of the pending refreshDailyPlaylists request, used only for the 150 s
     * staleness check.
     */
    @Volatile
    private var lastRequestTime = 0L
    /**
     * Shared by refreshDailyPlaylists and refreshReco. Each new request increments it and captures
     * the value, so a callback whose captured id no longer matches saves nothing.
     */
    @Volatile
    private var requestId = 0

    /**
     * One SharedPreferences file holds every key used here, including the reco timestamp and the
     * per-key home feed offsets.
     */
    private const val PREFS_NAME = "atomdown"

    private const val PREF_RECO_GENRE = "loky_reco_genre"

    private const val PREF_RECO_COUNTRY = "loky_reco_pais"

    private const val PREF_HORA_LOCA = "loky_hora_loca"

    /**
     * Returns "" when unset. requestRecommendations feeds this to GenreMatcher.findByLabel, and a
     * null match selects the mixed path instead of the genre path.
     */
    fun getGenrePref(ctx: Context): String =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(PREF_RECO_GENRE, "") ?: ""

    const val RECO_PLAYLIST_KEY = "loky_reco"

    const val TOP_PLAYLIST_KEY = "loky_top"

    const val PARTY_PLAYLIST_KEY = "loky_party"

    const val RECO_TITLE = "Loky te recomienda"

    const val TOP_TITLE = "Las que más escuchas"

    /**
     * Upper bound for the daily reco list, for each search result list and for the output of
     * mergeAndShuffle.
     */
    const val MAX_RESULTS = 30
    /**
     * Only the hora loca mix uses this list, to keep taste genres that appear in it.
     */
    private val GENRES = listOf(
        "Cumbia", "Salsa", "Merengue", "Reguetón", "Bachata", "Vallenato",
        "Electrónica", "Huayno", "Pop"
    )
    /**
     * Returns "" when unset. resolveCountry then falls back to detection, and buildGenreQuery
     * treats blank the same as "PE".
     */
    fun getCountryPref(ctx: Context): String =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(PREF_RECO_COUNTRY, "") ?: ""

    const val RECO_TITLE_LOCA = "Hora Loca de Loky"
    /**
     * Stored with apply(), so the write finishes asynchronously, but later reads in this process
     * already see the new value.
     */
    fun setGenrePref(ctx: Context, label: String) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(PREF_RECO_GENRE, label).apply()
    }


    fun setCountryPref(ctx: Context, code: String) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(PREF_RECO_COUNTRY, code).apply()
    }

    fun isHoraLocaEnabled(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(PREF_HORA_LOCA, false)

    fun setHoraLocaEnabled(ctx: Context, enabled: Boolean) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(PREF_HORA_LOCA, enabled).apply()
    }

    /**
     * Priority order: the saved preference is returned as stored, then the server country code
     * uppercased if it is two characters, then the server region code if it is two characters,
     * then the device locale country, then "PE". Example: no saved value and a server code of "mx"
     * gives "MX"; a server code of "" falls through to the region code.
     */
    fun resolveCountry(ctx: Context): String {
        val saved = getCountryPref(ctx)
        if (saved.isNotBlank()) return saved
        val detected = ServerClient.getCountryCode(ctx).uppercase(Locale.US)
        if (detected.length == 2) return detected
        val region = ServerClient.getRegionCode(ctx)
        if (region.length == 2) return region
        val country = Locale.getDefault().country ?: ""
        // Locale.getDefault().country can be empty, for example for a language-only locale, which
        // is why "PE" is the final default.
        return (if (country.isBlank()) "PE" else country).uppercase(Locale.US)
    }

    /**
     * Returns at once. onReady later runs on the new background thread, not on the caller's
     * thread.
     */
    fun loadHoraLoca(
        ctx: Context,
        exclude: Set<String> = emptySet(),
        onReady: (List<PlaylistStore.Entry>) -> Unit
    ) {
        val excludeFinal: Set<String> = exclude
        // The whole fetch, including every network search, runs on this thread.
        Thread { fetchHoraLocaMix(onReady, (ctx), excludeFinal) }.start()
    }

    /**
     * Searches each taste genre from the GENRES list, interleaves the per-genre results, then
     * filters them by play count before handing them over.
     */
    private fun fetchHoraLocaMix(
        onReady: (List<PlaylistStore.Entry>) -> Unit,
        ctx: Context,
        exclude: Set<String>
    ) {
        // If FeatureFlags.allowUpdate rejects the call, which is given 120000 ms here, the
        // callback receives an empty list synchronously on the worker thread and no search runs.
        if (!FeatureFlags.allowUpdate(2L * 60_000L)) { onReady(emptyList()); return }
        val fast = ArrayList<PlaylistStore.Entry>()
        val soft = ArrayList<PlaylistStore.Entry>()
        try {
            // A 90 s budget. The search helpers check it through isDeadlinePassed and stop adding
            // items once it has passed.
            val deadline = System.currentTimeMillis() + (1L * 90_000L)


            // Called before any NewPipe search on this thread.
            AudioUrlResolver.init()
            // Shared by every anchor's search, so a track found under one genre is not repeated
            // under another.
            val seen = HashSet<String>()

            //  Gusto
            val anchors = ServerClient.getTasteGenres(ctx)
                .mapNotNull { GenreMatcher.findByLabel(it) }
                .filter { GENRES.contains(it.label) }
                .ifEmpty {
                    // Fallback anchors used when no taste genre resolves to a label in GENRES.
                    listOf("Cumbia", "Salsa", "Merengue", "Reguetón")
                        .mapNotNull { GenreMatcher.findByLabel(it) }
                }


            // recentlyPlayed is passed empty, so unlike the mixed path, recently played tracks are
            // not removed from this mix.
            val perAnchor = anchors.map { g ->
                searchGenreTracks(
                    genre = g,
                    query = buildGenreQuery(ctx, g),
                    recentlyPlayed = emptySet(),
                    exclude = exclude,
                    seen = seen,
                    soft = emptySet(),
                    deferred = soft,
                    deadline = deadline
                )
            }
            MusicService.log("hora loca: por género " + anchors.zip(perAnchor)
                .joinToString { "${it.first.label}=${it.second.size}" })

            // Round-robin: pass idx takes the idx-th item of each genre list in turn. For example,
            // lists of sizes 3 and 1 give A0, B0, A1, A2. The loop stops at MAX_RESULTS or after a
            // pass that adds nothing.
            var idx = 0
            var added = true
            while (fast.size < MAX_RESULTS && added) {
                added = false
                for (lists in perAnchor) {
                    if (idx < lists.size && fast.size < MAX_RESULTS) {
                        fast.add(lists[idx]); added = true
                    }
                }
                idx++
            }
        } catch (t: Throwable) {
            // A failure only logs. Whatever reached fast before the failure still goes on to be
            // merged and delivered.
            MusicService.log("hora loca: la búsqueda falló: ${t.javaClass.simpleName}: ${t.message}")
        }

        // If merging fails, fast is delivered unshuffled and uncapped.
        val merged = try { mergeAndShuffle(fast, soft) } catch (t: Throwable) { fast.toList() }
        MusicService.log("hora loca: total juntado = ${fast.size} (final ${merged.size})")

        // filterByPlayCount runs here and on the seed path, but not on the mixed or genre paths.
        // Exceptions thrown by the callback are swallowed.
        try { onReady(filterByPlayCount(ctx, merged)) } catch (_: Throwable) {}
    }
    fun loadMixedRecommendations(
        ctx: Context,
        exclude: Set<String> = emptySet(),
        soft: Set<String> = emptySet(),
        onReady: (List<PlaylistStore.Entry>) -> Unit
    ) {
        // Returns at once. onReady runs on the new worker thread.
        Thread { fetchMixedRecommendations(onReady, ctx, exclude, soft) }.start()
    }

    /**
     * Builds priority queues in a fixed order: top singers, artists from history, one discovery
     * list of similar tracks, then taste genres. It interleaves them, tops up from the country's
     * trending music kiosk, and finally runs country-name searches until MAX_RESULTS or the
     * deadline.
     */
    private fun fetchMixedRecommendations(
        onReady: (List<PlaylistStore.Entry>) -> Unit,
        ctx: Context,
        exclude: Set<String>,
        soft: Set<String>
    ) {
        if (!FeatureFlags.allowUpdate(2L * 60_000L)) { onReady(emptyList()); return }
        val fast = ArrayList<PlaylistStore.Entry>()
        val deferred = ArrayList<PlaylistStore.Entry>()
        try {
            val deadline = System.currentTimeMillis() + (1L * 90_000L)


            AudioUrlResolver.init()
            // Ids of the 10 top online tracks. Any result with one of these ids is dropped
            // outright, not deferred.
            val recentlyPlayed = getRecentlyPlayedKeys(ctx)
            val country = resolveCountry(ctx)
            // Stored on AudioUrlResolver before the searches start, so it is in place for
            // everything this thread resolves afterwards.
            AudioUrlResolver.countryCode = country
            // Dedup set of uriString shared by every queue, the similar list and the trending
            // pages. Because of this, the source that is searched earlier keeps a track that
            // several sources return.
            val serverRecommended = HashSet<String>()
            val anchors = ServerClient.getTasteGenres(ctx)
                .mapNotNull { GenreMatcher.findByLabel(it) }
            val topArtists = topArtistsFromHistory(ctx)
            // Queue order is priority order in the round-robin below, so singers' results come
            // before history artists and genres in every pass.
            val queues = ArrayList<List<PlaylistStore.Entry>>()
            val singers = SingerScores.getTopSingers(ctx)
            // Each artist becomes a one-keyword GenreDef searched by name. addGenreItems applies
            // its other-genre filter only if GenreMatcher.findByLabel also recognises that name as
            // a label.
            for (artist in singers) {
                queues.add(
                    searchGenreTracks(
                        GenreMatcher.GenreDef(artist, artist, listOf(artist)),
                        artist, recentlyPlayed, exclude, serverRecommended, soft, deferred, deadline
                    )
                )
            }
            if (singers.isNotEmpty()) {
                MusicService.log("reco: bienvenida (cantantes) = " + singers.joinToString())
            }
            for (artist in topArtists) {
                queues.add(
                    searchGenreTracks(
                        GenreMatcher.GenreDef(artist, artist, listOf(artist)),
                        artist, recentlyPlayed, exclude, serverRecommended, soft, deferred, deadline
                    )
                )
            }
            if (topArtists.isNotEmpty()) MusicService.log("reco: patrón (artistas) = " + topArtists.joinToString())
            // The first top singer is preferred as the discovery seed. If there are no singers,
            // the first history artist is used.
            val discoveryArtist = singers.firstOrNull()
                ?: topArtists.firstOrNull()
            if (discoveryArtist != null) {
                val similar = ArrayList<PlaylistStore.Entry>()
                // findSimilarTracks filters against its own copy of serverRecommended. The add on
                // the next line then records each accepted track in the shared set.
                for (item in findSimilarTracks(ctx, discoveryArtist, serverRecommended)) {
                    // The dedup check comes before the exclusion checks, so excluded tracks are
                    // still marked as seen and cannot reappear from a later source.
                    if (!serverRecommended.add(item.uriString)) continue
                    if (item.id in recentlyPlayed || item.id in exclude) continue
                    // Tracks in soft are held back in deferred and are used only to pad a short
                    // list in mergeAndShuffle.
                    if (item.id in soft) deferred.add(item) else similar.add(item)
                }
                if (similar.isNotEmpty()) {
                    queues.add(similar)
                    MusicService.log("reco: descubrimiento (parecidos de $discoveryArtist) = ${similar.size}")
                }
            }
            // Genre queries are searched last, so they only get tracks that no artist queue has
            // claimed.
            if (anchors.isNotEmpty()) {
                val perGenre = anchors.map { genre ->
                    searchGenreTracks(
                        genre,
                        buildGenreQuery(ctx, genre),
                        recentlyPlayed,
                        exclude,
                        serverRecommended,
                        soft,
                        deferred,
                        deadline
                    )
                }
                // Log line pairing each genre label with the number of tracks its search kept.
                MusicService.log("reco: por género " + anchors.zip(perGenre).joinToString { (g, lst) -> "${g.label}=${lst.size}" })
                queues.addAll(perGenre)
            }
            // Same round-robin as the hora loca mix: the round-th item of each queue per pass, up
            // to MAX_RESULTS.
            if (queues.isNotEmpty()) {
                var round = 0
                var added = true
                while (fast.size < MAX_RESULTS && added) {
                    added = false
                    for (queue in queues) {
                        if (round < queue.size && fast.size < MAX_RESULTS) {
                            fast.add(queue[round])
                            added = true
                        }
                    }
                    round++
                }
            }
            // Trending music kiosk for the resolved country. The extractor object is always
            // created, but fetchPage runs only when fast is still short.
            val service = NewPipe.getService(0)
            val kiosk = service.kioskList
            kiosk.forceContentCountry(ContentCountry(country))
            val extractor = kiosk.getExtractorById("trending_music", null)
            if (fast.size < MAX_RESULTS) extractor.fetchPage()
            // initialPage is read only under the same condition that triggered fetchPage, so it is
            // never read unfetched.
            if (fast.size < MAX_RESULTS) {
                val page = extractor.initialPage
                addTrendingItems(fast, serverRecommended, recentlyPlayed, exclude, soft, deferred, page.items)
                // At most one extra trending page is fetched. A failure on that page is ignored
                // and the first page's items stay.
                if (fast.size < MAX_RESULTS && page.hasNextPage()) {
                    try {
                        val next = extractor.getPage(page.nextPage)
                        addTrendingItems(fast, serverRecommended, recentlyPlayed, exclude, soft, deferred, next.items)
                    } catch (_: Exception) {
                    }
                }
            }
            // Relleno con búsquedas por país
            val countryName = CountrySurvey.getCountryName(country)
            // Runs only while the list is short, time remains and the country has a name. Each
            // query's results are appended in order rather than interleaved.
            if (fast.size < MAX_RESULTS && !isDeadlinePassed(deadline) && countryName.isNotBlank()) {
                for (fillQuery in listOf(
                    "éxitos de $countryName",
                    "música de $countryName",
                    "canciones más escuchadas $countryName"
                )) {
                    if (fast.size >= MAX_RESULTS) break
                    if (isDeadlinePassed(deadline)) break
                    for (entry in searchGenreTracks(
                        GenreMatcher.GenreDef(fillQuery, fillQuery, listOf(fillQuery)),
                        fillQuery, recentlyPlayed, exclude, serverRecommended, soft, deferred, deadline
                    )) {
                        if (fast.size >= MAX_RESULTS) break
                        fast.add(entry)
                    }
                }
                MusicService.log("reco: tras el relleno por búsqueda = ${fast.size}")
            }
        } catch (t: Throwable) {
            MusicService.log("reco: la búsqueda falló: ${t.javaClass.simpleName}: ${t.message}")
        }


        // deferred is used only to pad fast up to MAX_RESULTS. It is never filtered by play count
        // on this path.
        val merged = try { mergeAndShuffle(fast, deferred) } catch (t: Throwable) { fast.toList() }
        MusicService.log("reco: total juntado = ${fast.size} (final ${merged.size})")

        try { onReady(merged) } catch (_: Throwable) {}
    }


    /**
     * Finds tracks by artists other than seedArtist. It searches songs for the seed, takes the
     * first result with a URL, fetches that track's StreamInfo and filters its related items,
     * keeping at most 20. Any exception returns whatever was gathered, and a blank seed returns an
     * empty list.
     */
    private fun findSimilarTracks(
        context: Context,
        seedArtist: String,
        recommendedKeys: Set<String>
    ): List<PlaylistStore.Entry> {
        val results = ArrayList<PlaylistStore.Entry>()
        try {
            if (seedArtist.isBlank()) return results
            AudioUrlResolver.init()
            val service = NewPipe.getService(0)
            val search = service.getSearchExtractor(
                service.searchQHFactory.fromQuery(
                    seedArtist,
                    listOf("music_songs"),
                    ""
                )
            )
            search.fetchPage()
            val seedItem = search.initialPage.items
                .filterIsInstance<StreamInfoItem>()
                .firstOrNull { !it.url.isNullOrBlank() }
                ?: return results
            val seedInfo = StreamInfo.getInfo(service, seedItem.url)
            val lowerSeed = seedArtist.lowercase()
            // A new set is built, so adds in this loop never touch the caller's recommendedKeys.
            val seen = HashSet(recommendedKeys)
            for (related in seedInfo.getRelatedItems()) {
                if (results.size >= 20) break
                val item = related as? StreamInfoItem ?: continue
                val entry = toTrackEntry(item) ?: continue
                val artist = entry.artistName?.lowercase().orEmpty()
                // Lowercased substring match in both directions. With seed "abc", the artists "abc
                // live" and "ab" are both skipped. A blank artist is kept.
                if (artist.isNotBlank() && (artist.contains(lowerSeed) || lowerSeed.contains(artist))) continue
                // Also drops titles that start with the seed name, which catches tracks whose
                // artist field does not name the seed.
                if (entry.titleText.lowercase().startsWith(lowerSeed)) continue
                if (!seen.add(entry.uriString)) continue
                if (KidsFilter.isKidsContent(entry.titleText, entry.artistName)) continue
                if (!TitleFilter.isAllowed(context, entry.titleText, entry.artistName, entry.uriString)) continue
                results.add(entry)
            }
        } catch (_: Exception) {
        }
        return results
    }

    /**
     * Appends kiosk stream items to out until MAX_RESULTS. Items whose id is in soft go to soft2,
     * and items that are duplicates, recently played or excluded are dropped.
     */
    private fun addTrendingItems(
        out: MutableList<PlaylistStore.Entry>,
        seen: HashSet<String>,
        recentlyPlayed: Set<String>,
        exclude: Set<String>,
        soft: Set<String>,
        soft2: MutableList<PlaylistStore.Entry>,
        items: List<InfoItem>
    ) {
        for (item in items) {
            if (out.size >= MAX_RESULTS) return
            val stream = item as? StreamInfoItem ?: continue
            val entry = toTrackEntry(stream) ?: continue
            // The seen add happens before the exclusion checks, as in the mixed fetch, so dropped
            // items still mark their URI as taken.
            if (!seen.add(entry.uriString)) continue
            if (entry.id in recentlyPlayed || entry.id in exclude) continue
            if (entry.id in soft) { soft2.add(entry); continue }
            out.add(entry)
        }
    }

    /**
     * Re-runs TitleFilter over the saved reco playlist and rewrites the playlist only when at
     * least one entry was removed. Any error leaves the playlist as it was.
     */
    private fun purgeDisliked(context: Context) {
        try {
            val playlist = PlaylistStore.getPlaylist(context, RECO_PLAYLIST_KEY) ?: return
            val kept = playlist.entryList.filter {
                TitleFilter.isAllowed(context, it.titleText, it.artistName, it.uriString)
            }
            if (kept.size != playlist.entryList.size) {
                PlaylistStore.savePlaylist(
                    context,
                    playlist.copy(entries = kept)
                )
                MusicService.log("reco: limpieza de gustos (${playlist.entryList.size} -> ${kept.size})")
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Removes kids content from the reco and party playlists. Each playlist has its own try, so a
     * failure on one still lets the other be cleaned.
     */
    private fun purgeUnsafeFromPlaylists(context: Context) {
        for (key in listOf(RECO_PLAYLIST_KEY, PARTY_PLAYLIST_KEY)) {
            try {
                val playlist = PlaylistStore.getPlaylist(context, key) ?: continue
                val kept = playlist.entryList.filter {
                    !KidsFilter.isKidsContent(it.titleText, it.artistName)
                }
                if (kept.size != playlist.entryList.size) {
                    PlaylistStore.savePlaylist(
                        context,
                        playlist.copy(entries = kept)
                    )
                    MusicService.log("reco: limpieza infantil en $key (${playlist.entryList.size} -> ${kept.size})")
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Takes the top 100 online tracks, skips the first 12 and keeps the next 30, which are ranks
     * 13 to 42. Every entry is built as online.
     */
    fun loadHistoryEntries(context: Context): List<PlaylistStore.Entry> {
        return FavoritesStore.getTopOnlineTracks(context, 100)
            .drop(12)
            .take(30)
            .map {
                newEntry(it.titleValue, it.artistName, it.uriValue, true, it.thumbValue)
            }
    }

    /**
     * Suggestions go in first, always as online entries. Favorites only fill ids that are still
     * missing and keep their own online flag. LinkedHashMap keeps first-insertion order, and a
     * repeated suggestion id overwrites the value while keeping its slot. At most 30 entries are
     * returned.
     */
    fun loadTopEntries(context: Context): List<PlaylistStore.Entry> {
        val seen = LinkedHashMap<String, PlaylistStore.Entry>()
        for (favorite in FavoritesStore.getSuggestions(context, 40)) {
            val entry = newEntry(
                favorite.titleValue,
                favorite.artistName,
                favorite.uriValue,
                true,
                favorite.thumbValue
            )
            seen[entry.id] = entry
        }
        for (favorite in FavoritesStore.getFavorites(context)) {
            val entry = newEntry(
                favorite.titleValue,
                favorite.artistName,
                favorite.uriValue,
                favorite.isOnlineValue,
                favorite.thumbValue
            )
            if (!seen.containsKey(entry.id)) seen[entry.id] = entry
        }
        return seen.values.take(30)
    }

    /**
     * Call order: purge both playlists, rebuild the top playlist if needed, then either start an
     * asynchronous reco request or call onRecoUpdated synchronously. onRecoUpdated runs exactly
     * once per call, on the worker thread when a request starts.
     */
    fun refreshDailyPlaylists(ctx: Context, onRecoUpdated: () -> Unit) {
        purgeUnsafeFromPlaylists(ctx)
        purgeDisliked(ctx)
        val today = todayDate()
        val top = PlaylistStore.getPlaylist(ctx, TOP_PLAYLIST_KEY)
        val topEntries = loadTopEntries(ctx)
        // An empty new top list never counts as changed, so an existing non-empty top playlist
        // from today is not overwritten with nothing.
        val topChanged = topEntries.isNotEmpty() &&
            top?.entryList?.map { it.id } != topEntries.map { it.id }
        if (top == null || top.dayLabel != today || topChanged) {
            PlaylistStore.savePlaylist(
                ctx,
                PlaylistStore.Playlist(
                    TOP_PLAYLIST_KEY, TOP_TITLE, "loky", topEntries,
                    if (topEntries.isNotEmpty()) today else ""
                )
            )
        }
        val current = PlaylistStore.getPlaylist(ctx, RECO_PLAYLIST_KEY)
        val elapsed = System.currentTimeMillis() - getLastRecoTimestamp(ctx)
        // A new reco is needed unless the stored one is dated today, is non-empty and was saved
        // within the last 3,600,000 ms. For example, a list saved at 10:00 today is kept at 10:30
        // but replaced at 11:05.
        val needsReco = !(current != null && current.dayLabel == today &&
            current.entryList.isNotEmpty() && elapsed <= 3_600_000L)
        // Una petición sin respuesta se da por perdida a los 150 s
        if (requestInFlight && System.currentTimeMillis() - lastRequestTime > 150_000L) {
            requestInFlight = false
        }
        if (needsReco && !requestInFlight) {
            requestInFlight = true
            lastRequestTime = System.currentTimeMillis()
            // If refreshReco increments requestId before this callback runs, the callback saves
            // nothing, and requestInFlight then stays set until the 150 s check clears it.
            val id = ++requestId
            // The current list's ids are excluded, so the new proposal does not repeat it.
            val exclude = current?.entryList?.map { it.id }?.toSet() ?: emptySet()
            MusicService.log("reco: pidiendo propuesta nueva…")
            requestRecommendations(ctx, exclude, emptySet()) { entries ->
                if (id == requestId) {
                    // When the result is empty, the old entries are kept but redated to today.
                    // Together with the saved timestamp, this stops another request for an hour.
                    val reco = if (entries.isNotEmpty())
                        PlaylistStore.Playlist(RECO_PLAYLIST_KEY, RECO_TITLE, "loky", entries, today)
                    else current?.copy(dayLabel = today)
                    if (reco != null) PlaylistStore.savePlaylist(ctx, reco)
                    saveRecoTimestamp(ctx)
                    requestInFlight = false
                }
                onRecoUpdated()
            }
            return
        }
        onRecoUpdated()
    }

    /**
     * Only online entries are handled. Their URIs are preloaded, and their saved playback
     * positions are reset to 0.
     */
    fun prepareOnlineEntries(ctx: Context, entries: List<PlaylistStore.Entry>) {
        val uris = entries.filter { it.isOnlineState }.map { it.uriString }
        if (uris.isEmpty()) return
        MusicService.preloadUris(uris)
        PositionStore.savePositions(ctx, uris.map { it to 0L })
    }

    /**
     * Uses the device's default time zone. The US locale keeps the digits ASCII, so the result
     * compares reliably with stored dayLabel strings.
     */
    private fun todayDate(): String {
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    }

    /**
     * Returns 0 when never saved, which makes the elapsed time in refreshDailyPlaylists huge and
     * forces a request.
     */
    private fun getLastRecoTimestamp(context: Context): Long {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong("loky_reco_at", 0L)
    }

    private fun saveRecoTimestamp(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putLong("loky_reco_at", System.currentTimeMillis()).apply()
    }

    /**
     * Keys are resolved the same way as newEntry ids for online entries, so they can be compared
     * with entry.id directly.
     */
    private fun getRecentlyPlayedKeys(context: Context): Set<String> {
        return FavoritesStore.getTopOnlineTracks(context, 10)
            .map { PlaylistStore.resolveUri(Uri.parse(it.uriValue), true) }
            .toHashSet()
    }

    /**
     * Counts artist names, keyed in lowercase, over the top 40 online tracks. It skips artists
     * whose stats have index 1 at least 3 and at least index 0. Artists need two or more tracks,
     * at most 3 are returned, and the first-seen spelling is used. Example: stats [5, 3] keep the
     * artist, while [2, 4] drop it.
     */
    private fun topArtistsFromHistory(context: Context): List<String> {
        val counts = HashMap<String, Int>()
        val display = HashMap<String, String>()
        val stats = FavoritesStore.getArtistStats(context)
        for (fav in FavoritesStore.getTopOnlineTracks(context, 40)) {
            val name = fav.artistName?.trim().orEmpty()
            if (name.isEmpty()) continue
            val key = name.lowercase()
            val st = stats[key]
            if (st != null) {
                val fullyOut = st[1] >= 3 && st[1] >= st[0]
                if (fullyOut) continue
            }
            if (!display.containsKey(key)) display[key] = name
            counts[key] = (counts[key] ?: 0) + 1
        }
        return counts.entries
            .filter { it.value >= 2 }
            .sortedByDescending { it.value }
            .take(3)
            .map { display[it.key] ?: it.key }
    }

    /**
     * A deadline of 0 or less never passes.
     */
    private fun isDeadlinePassed(deadlineMs: Long): Boolean =
        deadlineMs > 0 && System.currentTimeMillis() > deadlineMs

    /**
     * query is the search text built for the card: the album title followed by its uploader, if
     * any.
     */
    data class BrowseCard(
        val title: String,
        val sub: String,
        val thumb: String?,
        val query: String
    )

    /**
     * Runs synchronously on the caller's thread. Only the first 3 seeds are searched, in the order
     * taste genres, top singers, history artists. It returns at most 12 album cards whose titles
     * are not already in seenTitles (case-insensitive). Each seed's failure is ignored on its own.
     */
    fun loadAlbumCards(context: Context, seenTitles: Set<String>): List<BrowseCard> {
        val cards = ArrayList<BrowseCard>()
        try {
            AudioUrlResolver.init()
            val seeds = ArrayList<String>()
            seeds.addAll(ServerClient.getTasteGenres(context))
            seeds.addAll(SingerScores.getTopSingers(context))
            seeds.addAll(topArtistsFromHistory(context))
            // Fallback seed when there are no taste genres, singers or history artists.
            if (seeds.isEmpty()) seeds.add("música latina")
            val seen = HashSet<String>()
            for (title in seenTitles) seen.add(title.lowercase())
            val service = NewPipe.getService(0)
            for (seed in seeds.take(3)) {
                if (cards.size >= 12) break
                try {
                    val search = service.getSearchExtractor(
                        service.searchQHFactory.fromQuery(seed, listOf("music_albums"), "")
                    )
                    search.fetchPage()
                    for (item in search.initialPage.items) {
                        if (cards.size >= 12) break
                        val albumItem = item as? PlaylistInfoItem ?: continue
                        val title = albumItem.name?.trim().orEmpty()
                        if (title.isBlank() || !seen.add(title.lowercase())) continue
                        val owner = albumItem.uploaderName?.trim().orEmpty()
                        val subtitle = "Álbum" + if (owner.isNotBlank()) " · $owner" else ""
                        // The widest thumbnail is chosen, and it is null when the album has none.
                        val thumb = albumItem.thumbnails
                            .maxByOrNull { it.width }?.url
                        cards.add(
                            BrowseCard(
                                title,
                                subtitle,
                                thumb,
                                "$title ${owner.takeIf { it.isNotBlank() }.orEmpty()}".trim()
                            )
                        )
                    }
                } catch (_: Exception) {
                }
            }
        } catch (_: Exception) {
        }
        return cards
    }

    /**
     * Runs synchronously. "similar:<artist>" delegates to findSimilarTracks, "genre:<name>" builds
     * queries for that name, named moods use fixed queries, and other keys use top artists. The
     * stored offset per key rotates the starting query, so repeated calls page through different
     * searches. Example: with 4 queries and a stored offset of 2, queries 2, 3 and 0 run and 5 is
     * saved, so the next call starts at query 1.
     */
    fun loadHomeFeed(context: Context, key: String, exclude: Set<String>): List<PlaylistStore.Entry> {
        val out = ArrayList<PlaylistStore.Entry>()
        try {
            if (key.startsWith("similar:")) {
                // Parecidos al artista, sin sus propias canciones
                val seed = key.removePrefix("similar:").trim()
                return findSimilarTracks(context, seed, exclude)
            }
            AudioUrlResolver.init()
            val queries = ArrayList<String>()
            // Every "genre:" key maps to the single "genre" branch. Any other key is matched as
            // written.
            when (if (key.startsWith("genre:")) "genre" else key) {
                "gym" -> {
                    queries.addAll(listOf("música para entrenar gym", "workout motivación éxitos", "música para hacer ejercicio", "electrónica para entrenar"))
                }
                "relax" -> {
                    queries.addAll(listOf("música relajante acústica", "baladas para relajarse", "música tranquila para descansar", "chill en español"))
                }
                "sad" -> {
                    queries.addAll(listOf("baladas para llorar", "música triste en español", "canciones de desamor", "baladas cortavenas"))
                }
                "happy" -> {
                    queries.addAll(listOf("música alegre para animar", "canciones con buena vibra", "música positiva éxitos", "música para sonreír"))
                }
                "party" -> {
                    queries.addAll(listOf("cumbia para bailar", "salsa para bailar", "música para fiesta", "reguetón fiesta", "merengue bailable"))
                }
                "love" -> {
                    queries.addAll(listOf("baladas románticas amor", "música romántica en español", "canciones de amor éxitos", "boleros románticos"))
                }
                "focus" -> {
                    queries.addAll(listOf("música para concentrarse", "música para estudiar instrumental", "piano para concentrarse", "lofi para estudiar"))
                }
                "newest" -> {
                    // The current year in the device calendar is added to the search text.
                    val year = Calendar.getInstance().get(Calendar.YEAR)
                    queries.addAll(listOf("música nueva $year", "estrenos música $year", "lanzamientos música", "música latina nueva"))
                }
                "trending" -> {
                    val year = Calendar.getInstance().get(Calendar.YEAR)
                    queries.addAll(listOf("canciones de moda $year", "música viral del momento", "hits del momento", "lo más escuchado $year"))
                }
                "oldies" -> {
                    queries.addAll(listOf("clásicos de siempre música", "música del recuerdo éxitos", "baladas de oro inolvidables", "éxitos de ayer música latina"))
                }
                "karaoke" -> {
                    for (genre in ServerClient.getTasteGenres(context)) queries.add("$genre karaoke")
                    for (artist in SingerScores.getTopSingers(context)) queries.add("$artist karaoke")
                    queries.add("karaoke éxitos")
                    queries.add("karaoke en español")
                }
                "karaokeTop" -> {

                    queries.addAll(listOf("karaoke mas cantados del mundo", "karaoke exitos mundiales"))
                }
                "reco" -> {
                    for (genre in ServerClient.getTasteGenres(context)) queries.add("$genre éxitos")
                    for (artist in SingerScores.getTopSingers(context)) queries.add(artist)
                    for (artist in topArtistsFromHistory(context)) queries.add(artist)
                    if (queries.isEmpty()) queries.add("música éxitos")
                }
                "genre" -> {
                    val genre = key.removePrefix("genre:").trim()
                    queries.addAll(listOf("$genre éxitos", "lo mejor de $genre", "$genre para escuchar", "$genre nuevas"))
                }
                else -> {
                    // Fallback for any other key, including "top" and "recent": the distinct
                    // artist names of the 12 top online tracks, each used as a query.
                    val topArtists = try {
                        FavoritesStore.getTopOnlineTracks(context, 12)
                    } catch (_: Exception) {
                        emptyList<FavoritesStore.FavoriteTrack>()
                    }
                    queries.addAll(
                        topArtists.mapNotNull { it.artistName?.trim() }.filter { it.isNotBlank() }
                            .toMutableSet()
                    )
                    if (queries.isEmpty()) queries.add("música éxitos")
                }
            }
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val offsetKey = "home_feed_$key"
            var offset = prefs.getInt(offsetKey, 0)
            val seen = HashSet(exclude)
            var pages = 0
            // At most 3 searches and 20 entries per call. seen starts from exclude, so excluded
            // URIs and duplicates across pages are skipped.
            while (out.size < 20 && pages < 3 && queries.isNotEmpty()) {
                val query = queries[offset % queries.size]
                offset += 1
                pages += 1
                try {
                    val service = NewPipe.getService(0)
                    val search = service.getSearchExtractor(
                        service.searchQHFactory.fromQuery(query, listOf("music_songs"), "")
                    )
                    search.fetchPage()
                    for (item in search.initialPage.items) {
                        if (out.size >= 20) break
                        val stream = item as? StreamInfoItem ?: continue
                        val entry = toTrackEntry(stream) ?: continue
                        if (!seen.add(entry.uriString)) continue
                        if (KidsFilter.isKidsContent(entry.titleText, entry.artistName)) continue
                        if (!TitleFilter.isAllowed(context, entry.titleText, entry.artistName, entry.uriString)) continue
                        // For these keys the query is an artist name, so results are kept only
                        // when the title or artist contains it. Query "abc" keeps the artist "ABC
                        // Band" but drops an unrelated title.
                        if (key == "top" || key == "recent") {
                            val needle = query.lowercase()
                            val matchesQuery = entry.titleText.lowercase().contains(needle) ||
                                (entry.artistName ?: "").lowercase().contains(needle)
                            if (!matchesQuery) continue
                        }
                        out.add(entry)
                    }
                } catch (_: Exception) {
                }
            }
            // The advanced offset is saved even when searches failed, because each search catches
            // its own exception.
            prefs.edit().putInt(offsetKey, offset).apply()
        } catch (_: Exception) {
        }
        return out
    }

    fun loadSeedRecommendations(
        ctx: Context,
        seeds: List<PlaylistStore.Entry>,
        exclude: Set<String>,
        onReady: (List<PlaylistStore.Entry>) -> Unit
    ) {
        // Returns at once. onReady runs on the new worker thread.
        Thread { fetchSeedRecommendations(onReady, ctx, seeds, exclude) }.start()
    }

    /**
     * Builds up to 15 recommendations from a set of seed entries: up to two of their most frequent
     * artists, plus the genre that matches the most seeds. Results are interleaved, padded with
     * deferred items, filtered by play count, shuffled and cut to 15.
     */
    private fun fetchSeedRecommendations(
        onReady: (List<PlaylistStore.Entry>) -> Unit,
        ctx: Context,
        seeds: List<PlaylistStore.Entry>,
        exclude: Set<String>
    ) {
        if (!FeatureFlags.allowUpdate(2L * 60_000L)) { onReady(emptyList()); return }
        val fast = ArrayList<PlaylistStore.Entry>()
        val slow = ArrayList<PlaylistStore.Entry>()
        try {
            val deadline = System.currentTimeMillis() + (1L * 90_000L)


            AudioUrlResolver.init()
            AudioUrlResolver.countryCode = resolveCountry(ctx)
            val recentlyPlayed = getRecentlyPlayedKeys(ctx)
            val blocked = HashSet<String>()
            val artCounts = HashMap<String, Int>()
            val artDisplay = HashMap<String, String>()
            // Counts artist names over the seeds, case-insensitively, keeping the first spelling
            // seen for display.
            for (seed in seeds) {
                val a = seed.artistName?.trim().orEmpty()
                if (a.isEmpty()) continue
                val k = a.lowercase()
                artCounts[k] = (artCounts[k] ?: 0) + 1
                if (!artDisplay.containsKey(k)) artDisplay[k] = a
            }
            val topArtists = artCounts.entries.sortedByDescending { it.value }.take(2)
                .map { artDisplay[it.key] ?: it.key }
            var bestGenre: GenreMatcher.GenreDef? = null
            var bestCount = 0
            for (g in GenreMatcher.getGenres()) {
                val count = seeds.count { GenreMatcher.matchesTitle(g, it.artistName, it.titleText) }
                // The strict greater-than means that on a tie the genre listed earlier by
                // GenreMatcher.getGenres wins.
                if (count > bestCount) {
                    bestGenre = g
                    bestCount = count
                }
            }
            val script = ArrayList<List<PlaylistStore.Entry>>()
            for (artist in topArtists) {
                script.add(
                    searchGenreTracks(
                        GenreMatcher.GenreDef(artist, artist, listOf(artist)),
                        artist,
                        recentlyPlayed,
                        exclude,
                        blocked,
                        emptySet(),
                        slow,
                        deadline
                    )
                )
            }
            // The genre queue is added only when at least two seeds match it, so a single matching
            // seed is not enough.
            if (bestGenre != null && bestCount >= 2) {
                script.add(
                    searchGenreTracks(
                        bestGenre,
                        buildGenreQuery(ctx, bestGenre),
                        recentlyPlayed,
                        exclude,
                        blocked,
                        emptySet(),
                        slow,
                        deadline
                    )
                )
            }
            var round = 0
            var added = true
            // Same round-robin as the other paths, but capped at 15 instead of MAX_RESULTS.
            while (fast.size < 15 && added) {
                added = false
                for (list in script) {
                    if (round < list.size && fast.size < 15) {
                        fast.add(list[round]); added = true
                    }
                }
                round++
            }
            MusicService.log("lista: recomendaciones juntadas = ${fast.size}")
        } catch (t: Throwable) {
            MusicService.log("lista: la recomendación falló: ${t.javaClass.simpleName}")
        }
        val merged = try {
            // mergeAndShuffle may return up to MAX_RESULTS entries. After the play-count filter,
            // only the first 15 are delivered.
            filterByPlayCount(ctx, mergeAndShuffle(fast, slow))
        } catch (_: Throwable) { fast.toList() }
        try { onReady(merged.take(15)) } catch (_: Throwable) {}
    }

    /**
     * Returns genre.queryText when the country preference is blank, "PE", or has no known name.
     * Otherwise it returns the label followed by the country name, so with a preference of "MX"
     * the query becomes "<label> <country name>".
     */
    private fun buildGenreQuery(ctx: Context, genre: GenreMatcher.GenreDef): String {
        val code = getCountryPref(ctx)
        if (code.isBlank() || code == "PE") return genre.queryText
        val country = CountrySurvey.getCountryName(code)
        return if (country.isBlank()) genre.queryText else "${genre.label} $country"
    }

    // ¿La pista coincide con algún otro género conocido?
    private fun matchesOtherGenre(entry: PlaylistStore.Entry, genre: GenreMatcher.GenreDef): Boolean {
        // Only the genre's own label is skipped. For a GenreDef built from an artist name, whose
        // label is not in the list, every known genre counts as other.
        for (other in GenreMatcher.getGenres()) {
            if (other.label != genre.label &&
                GenreMatcher.matchesTitle(other, entry.artistName, entry.titleText)
            ) return true
        }
        return false
    }

    fun loadGenreRecommendations(
        ctx: Context,
        genre: GenreMatcher.GenreDef,
        exclude: Set<String> = emptySet(),
        soft: Set<String> = emptySet(),
        onReady: (List<PlaylistStore.Entry>) -> Unit
    ) {
        // Returns at once. onReady runs on the new worker thread.
        Thread { fetchGenreRecommendations(onReady, ctx, genre, exclude, soft) }.start()
    }


    /**
     * Searches the genre query with up to 3 extra pages. If fewer than MAX_RESULTS are found, it
     * searches up to 4 of the genre's keywords, first page only. Results that match another genre
     * are counted rather than kept.
     */
    private fun fetchGenreRecommendations(
        onReady: (List<PlaylistStore.Entry>) -> Unit,
        ctx: Context,
        genre: GenreMatcher.GenreDef,
        exclude: Set<String>,
        soft: Set<String>
    ) {
        if (!FeatureFlags.allowUpdate(2L * 60_000L)) { onReady(emptyList()); return }
        val fast = ArrayList<PlaylistStore.Entry>()
        val deferred = ArrayList<PlaylistStore.Entry>()
        var outsideGenre = 0
        val scores = HashMap<String, Long>()
        var anchorsUsed = 0
        try {
            val deadline = System.currentTimeMillis() + (1L * 90_000L)


            AudioUrlResolver.init()
            val recentlyPlayed = getRecentlyPlayedKeys(ctx)
            val service = NewPipe.getService(0)
            val serverRecommended = HashSet<String>()

            val query = buildGenreQuery(ctx, genre)
            collectSearchResults(fast, deferred, deadline, service, genre, query, recentlyPlayed, serverRecommended, exclude, soft, scores, pages = 3) { outsideGenre++ }
            if (fast.size < MAX_RESULTS) {
                val normalizedGenreLabel = GenreMatcher.normalize(genre.label)
                // Multi-word keywords are tried before single words. A single word equal to the
                // normalized label is skipped because the main query already covers it.
                val spaced = genre.keywords.filter { it.contains(" ") }
                val single = genre.keywords.filter { !it.contains(" ") && it != normalizedGenreLabel }
                anchorsUsed = 0
                for (anchor in (spaced + single).take(4)) {
                    if (fast.size >= MAX_RESULTS) break
                    anchorsUsed++
                    collectSearchResults(fast, deferred, deadline, service, genre, anchor, recentlyPlayed, serverRecommended, exclude, soft, scores, pages = 0) { outsideGenre++ }
                }
            }
        } catch (t: Throwable) {
            MusicService.log("reco: la búsqueda por género falló: ${t.javaClass.simpleName}: ${t.message}")
        }
        // Sorting by view count, highest first, decides which two tracks per artist survive in
        // capPerKey before the shuffle.
        if (fast.size > 1) fast.sortBy { -(scores[it.uriString] ?: 0L) }
        val merged = try { mergeAndShuffle(fast, deferred) } catch (t: Throwable) { fast.toList() }
        MusicService.log("reco: total por género = ${fast.size} (final ${merged.size}, fuera de género: $outsideGenre, anclas: $anchorsUsed)")

        try { onReady(merged) } catch (_: Throwable) {}
    }

    /**
     * Dispatches on the saved genre preference. The wrapper checks AppPrefs.isKidsBlock when
     * results arrive, not when the request is made, and filters kids content again at that point.
     */
    fun requestRecommendations(
        ctx: Context,
        exclude: Set<String> = emptySet(),
        soft: Set<String> = emptySet(),
        onReady: (List<PlaylistStore.Entry>) -> Unit
    ) {
        val savedGenre = getGenrePref(ctx)
        val genre = GenreMatcher.findByLabel(savedGenre)
        val resultCallback = { entries: List<PlaylistStore.Entry> ->
            if (AppPrefs.isKidsBlock(ctx)) {
                onReady(entries.filter { !KidsFilter.isKidsContent(it.titleText, it.artistName) })
            } else {
                onReady(entries)
            }
        }
        if (genre != null) {
            loadGenreRecommendations(ctx, genre, exclude, soft, resultCallback)
        } else {
            loadMixedRecommendations(ctx, exclude, soft, resultCallback)
        }
    }

    /**
     * Returns the entries unchanged if no artist has a positive index-1 stat. Otherwise favorites
     * are always kept, tracks skipped 2 or more times are dropped, and so are artists whose
     * index-1 stat is at least 3 and at least index 0. Example: [4, 3] is kept and [3, 3] is
     * dropped. Entries with no artist or no stats are kept.
     */
    private fun filterByPlayCount(ctx: Context, entries: List<PlaylistStore.Entry>): List<PlaylistStore.Entry> {
        if (entries.isEmpty()) return entries
        val stats = FavoritesStore.getArtistStats(ctx)
        val hasHistory = stats.values.any { it[1] > 0 }
        if (!hasHistory) return entries
        return entries.filter { entry ->
            val uri = Uri.parse(entry.uriString)
            val key = FavoritesStore.buildTrackKey(uri, entry.isOnlineState)
            if (FavoritesStore.isFavorite(ctx, key)) return@filter true
            if (FavoritesStore.getSkipCount(ctx, entry.uriString, entry.isOnlineState) >= 2) return@filter false
            val key2 = entry.artistName?.trim()?.lowercase().orEmpty()
            val st = if (key2.isEmpty()) null else stats[key2]
            val a = st ?: return@filter true
            val saturado = a[1] >= 3 && a[1] >= a[0]
            !saturado
        }
    }


    /**
     * Manual refresh. onDone(false) means the call was busy or was superseded by a newer request,
     * and onDone(true) means the result was handled. Unlike refreshDailyPlaylists it does not save
     * the reco timestamp.
     */
    fun refreshReco(ctx: Context, onDone: (Boolean) -> Unit) {
        if (isFetching) { onDone(false); return }
        isFetching = true
        val id = ++requestId
        val current = PlaylistStore.getPlaylist(ctx, RECO_PLAYLIST_KEY)
        val exclude = current?.entryList?.map { it.id }?.toSet() ?: emptySet()
        requestRecommendations(ctx, exclude) { entries ->
            if (id != requestId) { isFetching = false; onDone(false); return@requestRecommendations }
            val reco = if (entries.isNotEmpty())
                PlaylistStore.Playlist(RECO_PLAYLIST_KEY, RECO_TITLE, "loky", entries, todayDate())
            else current?.copy(dayLabel = todayDate())
            if (id == requestId && reco != null) {
                PlaylistStore.savePlaylist(ctx, reco)
            }
            if (id == requestId) isFetching = false
            onDone(true)
        }
    }

    /**
     * Deferred entries only fill the gap up to MAX_RESULTS. For example, 25 fast and 10 deferred
     * give 30 (5 deferred). The pool is then capped per artist and shuffled.
     */
    private fun mergeAndShuffle(
        fast: List<PlaylistStore.Entry>,
        deferred: List<PlaylistStore.Entry>
    ): List<PlaylistStore.Entry> {
        val pool = if (fast.size < MAX_RESULTS && deferred.isNotEmpty()) {
            fast + deferred.take(MAX_RESULTS - fast.size)
        } else {
            fast
        }
        return capPerKey(pool).shuffled()
    }

    /**
     * Reads the first page of song results and at most one more page if the list is short and time
     * remains. Kept items are sorted by view count, highest first. A failure is logged and the
     * items gathered so far are returned.
     */
    private fun searchGenreTracks(
        genre: GenreMatcher.GenreDef,
        query: String,
        recentlyPlayed: Set<String>,
        exclude: Set<String>,
        seen: HashSet<String>,
        soft: Set<String> = emptySet(),
        deferred: MutableList<PlaylistStore.Entry>? = null,
        deadline: Long
    ): List<PlaylistStore.Entry> {
        val found = ArrayList<PlaylistStore.Entry>()
        val scores = HashMap<String, Long>()
        try {
            val service = NewPipe.getService(0)
            val search = service.getSearchExtractor(
                service.searchQHFactory.fromQuery(query, listOf("music_songs"), "")
            )
            search.fetchPage()
            val page = search.initialPage
            addGenreItems(found, deadline, genre, seen, recentlyPlayed, exclude, soft, deferred, scores, page.items)
            if (found.size < MAX_RESULTS && page.hasNextPage() && !isDeadlinePassed(deadline)) {
                try {
                    val next = search.getPage(page.nextPage)
                    addGenreItems(found, deadline, genre, seen, recentlyPlayed, exclude, soft, deferred, scores, next.items)
                } catch (_: Exception) {
                }
            }
        } catch (e: Exception) {
            MusicService.log("reco: género ${genre.label} falló: ${e.javaClass.simpleName}: ${e.message}")
        }
        if (found.size > 1) found.sortBy { -(scores[it.uriString] ?: 0L) }
        return found
    }

    /**
     * Check order matters: the other-genre test runs before seen.add, so a rejected track does not
     * reserve its URI. The seen add runs before the exclusion checks, so excluded tracks still do.
     */
    private fun addGenreItems(
        out: MutableList<PlaylistStore.Entry>,
        deadline: Long,
        genre: GenreMatcher.GenreDef,
        seen: HashSet<String>,
        recentlyPlayed: Set<String>,
        exclude: Set<String>,
        soft: Set<String>,
        deferred: MutableList<PlaylistStore.Entry>?,
        scores: HashMap<String, Long>,
        items: List<InfoItem>
    ) {
        for (item in items) {
            if (out.size >= MAX_RESULTS) return
            if (isDeadlinePassed(deadline)) return
            val stream = item as? StreamInfoItem ?: continue
            val entry = toTrackEntry(stream) ?: continue
            // Solo filtramos fuera de género si el género es conocido
            if (GenreMatcher.findByLabel(genre.label) != null && matchesOtherGenre(entry, genre)) continue
            if (!seen.add(entry.uriString)) continue
            if (entry.id in recentlyPlayed || entry.id in exclude) continue
            // A null deferred list drops soft matches instead of holding them back.
            if (entry.id in soft) { deferred?.add(entry); continue }
            // The view count is recorded so that the callers can sort by popularity.
            scores[entry.uriString] = stream.viewCount
            out.add(entry)
        }
    }

    /**
     * pages counts extra pages beyond the first, so pages = 0 reads a single page. An exception
     * while paging stops the search but keeps what was already added.
     */
    private fun collectSearchResults(
        fast: MutableList<PlaylistStore.Entry>,
        deferred: MutableList<PlaylistStore.Entry>,
        deadline: Long,
        service: org.schabi.newpipe.extractor.StreamingService,
        genre: GenreMatcher.GenreDef,
        query: String,
        recentlyPlayed: Set<String>,
        serverRecommended: HashSet<String>,
        exclude: Set<String>,
        soft: Set<String>,
        scores: HashMap<String, Long>,
        pages: Int,
        onOutside: () -> Unit
    ) {
        if (isDeadlinePassed(deadline)) return
        try {
            val search = service.getSearchExtractor(
                service.searchQHFactory.fromQuery(query, listOf("music_songs"), "")
            )
            search.fetchPage()
            var page = search.initialPage
            addSearchItems(fast, genre, serverRecommended, recentlyPlayed, exclude, soft, deferred, scores, page.items, onOutside)
            var pagesLeft = pages
            while (fast.size < MAX_RESULTS && page.hasNextPage() && pagesLeft > 0) {
                page = search.getPage(page.nextPage)
                addSearchItems(fast, genre, serverRecommended, recentlyPlayed, exclude, soft, deferred, scores, page.items, onOutside)
                pagesLeft--
            }
        } catch (e: Exception) {
            MusicService.log("reco: consulta «$query» falló: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Same as addGenreItems except that the other-genre test always applies and reports each
     * rejection through onOutside. There is also no deadline check per item.
     */
    private fun addSearchItems(
        out: MutableList<PlaylistStore.Entry>,
        genre: GenreMatcher.GenreDef,
        seen: HashSet<String>,
        recentlyPlayed: Set<String>,
        exclude: Set<String>,
        soft: Set<String>,
        soft2: MutableList<PlaylistStore.Entry>,
        scores: HashMap<String, Long>,
        items: List<InfoItem>,
        onOutside: () -> Unit
    ) {
        for (item in items) {
            if (out.size >= MAX_RESULTS) return
            val stream = item as? StreamInfoItem ?: continue
            val entry = toTrackEntry(stream) ?: continue
            if (matchesOtherGenre(entry, genre)) { onOutside(); continue }
            if (!seen.add(entry.uriString)) continue
            if (entry.id in recentlyPlayed || entry.id in exclude) continue
            if (entry.id in soft) { soft2.add(entry); continue }
            scores[entry.uriString] = stream.viewCount
            out.add(entry)
        }
    }

    /**
     * The id comes from PlaylistStore.resolveUri, and this is the value compared with exclude,
     * soft and recentlyPlayed. duration defaults to 0.
     */
    private fun newEntry(
        title: String,
        artist: String?,
        uri: String,
        isOnline: Boolean,
        thumb: String?,
        duration: Long = 0L
    ): PlaylistStore.Entry {
        val uriObj = Uri.parse(uri)
        val id = PlaylistStore.resolveUri(uriObj, isOnline)
        return PlaylistStore.Entry(id, title, artist, uri, isOnline, thumb, duration)
    }

    /**
     * Returns null for items with no URL, long tracks, mixes and kids content. The thumbnail
     * chosen is the one whose width is closest to 480; for widths 320 and 640 both differ by 160,
     * and minByOrNull keeps the first.
     */
    private fun toTrackEntry(item: StreamInfoItem): PlaylistStore.Entry? {
        if (item.url.isNullOrBlank()) return null
        if (isLongOrMix(item)) return null
        if (KidsFilter.isKidsContent(item.name, item.uploaderName)) return null
        // The raw item name is kept as the title. TitleFilter derives the artist from the name and
        // the uploader.
        val title = item.name ?: "Canción"
        val artist = TitleFilter.extractArtist(item.name ?: "", item.uploaderName)
        val thumb = item.thumbnails.minByOrNull { Math.abs(it.width - 480) }?.url
        return newEntry(title, artist, item.url, true, thumb, item.duration)
    }

    private fun isLongOrMix(item: StreamInfoItem): Boolean {
        // Items longer than 600 seconds are rejected. An unknown negative duration passes this
        // check.
        if (item.duration > 600) return true
        val t = (item.name ?: "").lowercase(Locale.US)
        if (t.contains("enganchado") || t.contains("megamix") || t.contains("mega mix")) return true
        return false
    }

    /**
     * Keeps each artist's first two entries in order and moves the rest to an overflow list.
     * Overflow is appended only to fill up to MAX_RESULTS, so repeats are dropped only when the
     * list exceeds the cap. Entries with a blank artist are keyed by their id, so each one counts
     * alone.
     */
    private fun capPerKey(list: List<PlaylistStore.Entry>): List<PlaylistStore.Entry> {
        val perKey = HashMap<String, Int>()
        val kept = ArrayList<PlaylistStore.Entry>()
        val overflow = ArrayList<PlaylistStore.Entry>()
        for (entry in list) {
            val key = entry.artistName?.trim()?.lowercase().orEmpty().ifEmpty { entry.id }
            val n = perKey[key] ?: 0
            if (n < 2) { perKey[key] = n + 1; kept.add(entry) } else overflow.add(entry)
        }
        if (kept.size >= MAX_RESULTS) return kept.take(MAX_RESULTS)
        return (kept + overflow).take(MAX_RESULTS)
    }

}

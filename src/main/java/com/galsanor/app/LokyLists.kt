package com.galsanor.app

import android.content.Context
import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.stream.StreamInfoItem

/**
 * Las listas automáticas que generan solas, sin que el usuario toque nada:
 *  • "Las que más escuchas"  — armada al instante, todos los días, con tus más escuchadas y tus favoritos.
 *  • "Loky te recomienda"    — se pide de nuevo cuando no es de hoy, está vacía o tiene más
 *    de una hora (búsquedas de música de internet parecidas a lo que escuchas).
 *    Si la búsqueda vuelve vacía, se queda la anterior o un respaldo sin red.
 *  • "Hora Loca de Loky"     — solo géneros bailables.
 */
object LokyLists {
    const val ID_TOP = "loky_top"
    const val ID_RECO = "loky_reco"
    const val ID_PARTY = "loky_party"
    const val NAME_TOP = "Las que más escuchas"
    const val NAME_RECO = "Loky te recomienda"
    const val NAME_PARTY = "Hora Loca de Loky"
    const val RECO_COUNT = 30
    private const val PREFS = "atomdown"
    private const val KEY_PARTY = "loky_hora_loca"
    private const val KEY_RECO_GENRE = "loky_reco_genre"
    private const val KEY_RECO_PAIS = "loky_reco_pais"

    /**
     * These strings must equal the Genres labels exactly, since they are matched with `in`.
     */
    private val DANCE_LABELS = listOf(
        "Cumbia", "Salsa", "Merengue", "Reguetón", "Bachata",
        "Vallenato", "Electrónica", "Huayno", "Pop"
    )

    /** Guarda el momento EXACTO en que se fijó la lista de Loky. */
    internal fun stampRecoAt(ctx: Context) {
        // apply() writes asynchronously. A read of loky_reco_at right after, in the same process,
        // still sees the new value.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putLong("loky_reco_at", System.currentTimeMillis()).apply()
    }
    private fun recoAt(ctx: Context): Long =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("loky_reco_at", 0L)

    /**
     * Locale.US keeps the digits ASCII on any device. This string is compared with Playlist.day to
     * decide staleness.
     */
    internal fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /** El género con el que Loky te recomienda (etiqueta de Genres); "" = automático. */
    fun recoGenre(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_RECO_GENRE, "") ?: ""

    fun setRecoGenre(ctx: Context, label: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_RECO_GENRE, label).apply()
    }

    /** El país que Loky escucha para traer música de internet (código); "" = el de la app. */
    fun recoCountry(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_RECO_PAIS, "") ?: ""

    fun setRecoCountry(ctx: Context, code: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_RECO_PAIS, code).apply()
    }

    /** El país que realmente se usa: el elegido a mano, o el de la app, el de la SIM o el del teléfono ("PE" si no hay). */
    fun effectiveRecoCountry(ctx: Context): String {
        val chosen = recoCountry(ctx)
        if (chosen.isNotBlank()) return chosen
        val app = ServerLink.countryCode(ctx).uppercase(Locale.US)
        // The app's code is used only when it is exactly two letters. Otherwise the SIM country
        // and then the device locale are tried.
        if (app.length == 2) return app
        val sim = ServerLink.simCountryCode(ctx)
        if (sim.length == 2) return sim
        // Locale country can be an empty string. "PE" is the final default, so the result is never
        // blank.
        return ((Locale.getDefault().country ?: "").ifBlank { "PE" }).uppercase(Locale.US)
    }

    /** La búsqueda según el país elegido: fuera de Perú se busca el género junto al nombre del país. */
    private fun recoQueryFor(ctx: Context, genre: Genres.Def): String {
        val code = recoCountry(ctx)
        // This reads the hand-picked country, not effectiveRecoCountry. With no manual choice, the
        // plain genre query is used even when searches run in another country.
        if (code.isBlank() || code == "PE") return genre.query
        val name = CountryCatalog.getCountryName(code)
        // For example, label "Salsa" with a resolved country name gives the query "Salsa" followed
        // by that name. An unknown code keeps the plain genre query.
        return if (name.isBlank()) genre.query else "${genre.label} $name"
    }

    /** ¿Está prendida la Hora Loca de Loky? */
    fun partyOn(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_PARTY, false)

    fun setParty(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_PARTY, on).apply()
    }

    // ---------------- helpers de construcción ----------------

    /** Una entrada EXACTAMENTE como las que devuelve la búsqueda (misma clave), sin
     *  importar si trae o no autor — la clave la manda PlaylistsStore.keyOf. */
    private fun entryOf(
        title: String,
        artist: String?,
        uri: String,
        online: Boolean,
        thumb: String?,
        dur: Long = 0
    ) = PlaylistsStore.Entry(
        PlaylistsStore.keyOf(Uri.parse(uri), online), title, artist, uri, online, thumb, dur
    )

    /** Las 10 que más escuchas: no se recomiendan de nuevo. */
    private fun heardKeys(ctx: Context): Set<String> =
        FavoritesStore.topHeard(ctx, 10).map {
            // Keys are built as online (true), so they only match entries keyed the same way, like
            // those from entryOfStream.
            PlaylistsStore.keyOf(Uri.parse(it.uri), true)
        }.toHashSet()

    /**
     * ¿Esto es un «enganchado» o mega-mix (varias canciones en UN vídeo)? No sirven a Loky
     * para recomendarte canciones reales. Se ve por la duración (pasa de 10 min) y por
     * palabras del título.
     */
    private fun isMix(si: StreamInfoItem): Boolean {
        // Duration is in seconds, so anything over 600 s (10 min) counts as a mix. A zero or
        // negative duration does not trigger this check.
        if (si.duration > 600) return true
        val t = si.name.orEmpty().lowercase(Locale.US)
        return "enganchado" in t || "megamix" in t || "mega mix" in t
    }

    /** Convierte un ítem de búsqueda en entrada oficial, eligiendo la miniatura más cercana a 480px.
     *  Devuelve null si no se puede armar la entrada o si es un mix / contenido infantil. */
    private fun entryOfStream(si: StreamInfoItem): PlaylistsStore.Entry? {
        if (si.url.isNullOrBlank()) return null
        // Un mix/enganchado NO es una canción: no se recomienda ni se guarda.
        if (isMix(si)) return null
        if (KidsFilter.isKids(si.name, si.uploaderName)) return null
        val title = si.name ?: "Canción"
        val art = si.uploaderName
        val uri = si.url
        // Elegir la miniatura más cercana a 480px.
        val thumb = si.thumbnails.minByOrNull { Math.abs(it.width - 480) }?.url
        return entryOf(title, art, uri, true, thumb, si.duration)
    }

    // ---------------- las 3 listas ----------------

    /** "Las más escuchadas" — instantáneo, sin red. Primero las de tus contadores, después tus favoritos. */
    fun buildTop(ctx: Context): List<PlaylistsStore.Entry> {
        val out = LinkedHashMap<String, PlaylistsStore.Entry>()
        // Counters come first. LinkedHashMap keeps the first insertion position, so a repeated key
        // only replaces the value and keeps its place.
        for (h in FavoritesStore.mostListened(ctx, 40)) {
            val e = entryOf(h.title, h.artist, h.uri, true, h.thumb)
            out[e.key] = e
        }
        for (f in FavoritesStore.all(ctx)) {
            val e = entryOf(f.title, f.artist, f.uri, f.online, f.thumb)
            // A favorite never displaces or reorders a counted song. It is only appended when its
            // key is new, and the result is cut to 30.
            if (e.key !in out) out[e.key] = e
        }
        return out.values.take(30)
    }

    /**
     * Respaldo SIN red para "Loky te recomienda": las más escuchadas a partir de la
     * número 13 (hasta 30). No necesita internet.
     */
    fun buildRecoFallback(ctx: Context): List<PlaylistsStore.Entry> =
        FavoritesStore.topHeard(ctx, 100).drop(12).take(30).map {
            entryOf(it.title, it.artist, it.uri, true, it.thumb)
        }

    /**
     * Hasta 3 artistas que escuchas seguido (2 o más canciones entre tus 40 más
     * escuchadas) y que NO te están saltando.
     */
    private fun topPatternArtists(ctx: Context): List<String> {
        val counts = HashMap<String, Int>()
        val pretty = HashMap<String, String>()
        val sk = FavoritesStore.singerProfile(ctx)
        for (h in FavoritesStore.topHeard(ctx, 40)) {
            val a = h.artist.orEmpty().trim()
            if (a.isEmpty()) continue
            val k = a.lowercase(Locale.ROOT)
            val s = sk[k]
            // s[1] is compared as skips and s[0] as plays. An artist is dropped with at least 3
            // skips and no fewer skips than plays. For example, 3 skips with 2 plays is dropped,
            // and 3 skips with 5 plays is kept.
            if (s != null && s[1] >= 3 && s[1] >= s[0]) continue   // no es tu patrón: te salta
            pretty.putIfAbsent(k, a)
            counts[k] = (counts[k] ?: 0) + 1
        }
        // Los 3 artistas más escuchados (de las 40 más escuchadas).
        return counts.entries.filter { it.value >= 2 }.sortedByDescending { it.value }.take(3)
            .map { pretty[it.key] ?: it.key }
    }

    /** Máximo 2 canciones del mismo intérprete en una lista. Las que sobran van al final
     *  y solo entran si no se llega a 30. */
    private fun capPerArtist(list: List<PlaylistsStore.Entry>): List<PlaylistsStore.Entry> {
        val cuenta = HashMap<String, Int>()
        val ok = ArrayList<PlaylistsStore.Entry>()
        val atrasadas = ArrayList<PlaylistsStore.Entry>()
        for (e in list) {
            // Entries with no artist are counted under their own key, so they are never capped
            // together.
            val k = e.artist.orEmpty().trim().lowercase(Locale.ROOT).ifEmpty { e.key }
            val n = cuenta[k] ?: 0
            // The third and later songs of an artist go to the overflow list. They are appended
            // only when fewer than 30 songs passed the cap. For example, 29 capped plus 5 overflow
            // gives 30.
            if (n < 2) { cuenta[k] = n + 1; ok.add(e) } else atrasadas.add(e)
        }
        if (ok.size >= RECO_COUNT) return ok.take(RECO_COUNT)
        return (ok + atrasadas).take(RECO_COUNT)
    }

    /**
     * Arma la lista final: las nuevas primero, después las de la BANCA ([soft]), que
     * entran solo cuando no alcanzan las otras. Luego el tope por intérprete y se baraja.
     */
    private fun assembleReco(
        fresh: List<PlaylistsStore.Entry>,
        bench: List<PlaylistsStore.Entry>,
    ): List<PlaylistsStore.Entry> {
        var list = fresh
        if (list.size < RECO_COUNT && bench.isNotEmpty())
            // The bench only fills the gap. For example, 22 fresh songs take the first 8 benched
            // ones, and 30 or more fresh songs take none.
            list = list + bench.take(RECO_COUNT - list.size)
        list = capPerArtist(list)
        // shuffled() usa el aleatorio real: misma lista, otro orden cada vez.
        return list.shuffled()
    }

    /**
     * Filtro final para las recomendaciones: una canción que saltaste dos veces o más
     * queda FUERA, igual que las de un intérprete que saltas seguido (3 saltos o más, y
     * no menos saltos que escuchas), salvo que sea favorita. Si no has saltado nada, la
     * lista pasa idéntica.
     */
    internal fun dropSkipped(
        ctx: Context,
        list: List<PlaylistsStore.Entry>,
    ): List<PlaylistsStore.Entry> {
        if (list.isEmpty()) return list
        val profile = FavoritesStore.singerProfile(ctx)
        // With no skip recorded for any artist, the list is returned as is and no per-song lookups
        // run.
        if (profile.values.none { it[1] > 0 }) return list          // nadie te ha saltado: sin costo
        return list.filter { e ->
            val key = FavoritesStore.keyOf(android.net.Uri.parse(e.uri), e.online)
            when {
                // Favorites are checked first, so neither the song's own skips nor its artist's
                // skips can remove them.
                FavoritesStore.isFav(ctx, key) -> true                              // favorito: a prueba
                FavoritesStore.skipCountFor(ctx, e.uri, e.online) >= 2 -> false     // TE ha saltado
                else -> {
                    // El intérprete te salta seguido: esta tampoco entra.
                    val k = e.artist.orEmpty().trim().lowercase(Locale.ROOT)
                    val s = if (k.isNotEmpty()) profile[k] else null
                    // Same artist rule as topPatternArtists: at least 3 skips and no fewer skips
                    // than plays. An empty artist never matches.
                    !(s != null && s[1] >= 3 && s[1] >= s[0])
                }
            }
        }
    }

    /**
     * Recomendaciones automáticas, en un hilo propio: los artistas que más escuchas, tus
     * géneros, la tendencia musical del país y, si aún falta, búsquedas por país.
     * [exclude] = canciones que no deben volver (p. ej. la recomendación anterior).
     * [soft] = canciones que no se descartan: van a la banca y solo rellenan al final.
     * onReady se llama SIEMPRE con lo que haya (posiblemente vacío si no hay red).
     */
    fun fetchReco(
        ctx: Context,
        exclude: Set<String> = emptySet(),
        soft: Set<String> = emptySet(),
        onReady: (List<PlaylistsStore.Entry>) -> Unit
    ) {
        Thread {
            // If AppState.awaitDoor returns false within 120 000 ms, the caller gets an empty list
            // right away and no search runs.
            if (!AppState.awaitDoor(120_000)) { onReady(emptyList()); return@Thread }
            val out = ArrayList<PlaylistsStore.Entry>()
            val benched = ArrayList<PlaylistsStore.Entry>()   // las de [soft]: solo rellenan al final
            try {
                // harvestDeadlineMs is a single field for the whole object. Starting any fetch
                // resets the deadline that every running harvest checks.
                harvestDeadlineMs = System.currentTimeMillis() + 90_000 // tope de 90 s para juntar
                OnlineAudio.ensureNewPipe()
                val heard = heardKeys(ctx)

                // En QUÉ PAÍS se busca: vale para las búsquedas y para la tendencia.
                val country = effectiveRecoCountry(ctx)
                OnlineAudio.applyContentCountry(country)
                val seen = HashSet<String>()
                val genres = ServerLink.tasteGenres(ctx).mapNotNull { Genres.byLabel(it) }
                // Primero los artistas que más escuchas y que NO te están saltando.
                val patterns = topPatternArtists(ctx)
                val artistDefs = patterns.map { Genres.Def(it, it, listOf(it)) }
                // Cada fuente (cada artista, cada género) es su propia lista; se
                // intercalan en RONDAS — una de cada una — hasta llenar 30.
                val sources = ArrayList<List<PlaylistsStore.Entry>>()
                for (d in artistDefs)
                    // All sources share one seen set, so a song that several searches return
                    // belongs to the source searched first. Artist sources run before genre
                    // sources.
                    sources.add(collectGenreEntries(d, d.label, heard, exclude, seen, soft, benched))
                if (patterns.isNotEmpty())
                    MusicService.diagAppend("reco: patrón (artistas) = ${patterns.joinToString()}")
                if (genres.isNotEmpty()) {
                    // Los géneros que elegiste en la app, con el país ya aplicado.
                    val gc = genres.map { g ->
                        collectGenreEntries(g, recoQueryFor(ctx, g), heard, exclude, seen, soft, benched)
                    }
                    MusicService.diagAppend("reco: por género " +
                        genres.zip(gc).joinToString { "${it.first.label}=${it.second.size}" })
                    sources.addAll(gc)
                }
                if (sources.isNotEmpty()) {
                    var i = 0
                    var any = true
                    // Round-robin merge, one item per source per round, until 30 items or every
                    // source is used up. For example, sources [a0,a1,a2] and [b0] give a0, b0, a1,
                    // a2.
                    while (out.size < RECO_COUNT && any) {
                        any = false
                        for (src in sources) {
                            if (i < src.size && out.size < RECO_COUNT) { out.add(src[i]); any = true }
                        }
                        i++
                    }
                }
                // Si no alcanzó: la tendencia musical DEL PAÍS elegido (primera página
                // y, si aún falta, una más).
                val k = NewPipe.getService(0).kioskList
                // The country is forced on the kiosk list itself, so trending matches the same
                // country used for searches.
                k.forceContentCountry(ContentCountry(country))
                val kiosk = k.getExtractorById("trending_music", null)
                // The trending page is fetched only when the searches left the list short.
                // initialPage is read under the same condition, and out does not change between
                // the two checks.
                if (out.size < RECO_COUNT) kiosk.fetchPage()
                if (out.size < RECO_COUNT) {
                    val page = kiosk.initialPage
                    collectFetched(out, seen, heard, exclude, soft, benched, page.items)
                    if (out.size < RECO_COUNT && page.hasNextPage()) {
                        try {
                            collectFetched(out, seen, heard, exclude, soft, benched,
                                kiosk.getPage(page.nextPage).items)
                        } catch (_: Exception) { }
                    }
                }
                // ÚLTIMO RECURSO dentro del mismo país: éxitos / música / lo más
                // escuchado de ese país.
                val name = CountryCatalog.getCountryName(country)
                if (out.size < RECO_COUNT && !pastDeadline() && name.isNotBlank()) {
                    val words = listOf("éxitos de $name", "música de $name", "canciones más escuchadas $name")
                    for (w in words) {
                        if (out.size >= RECO_COUNT || pastDeadline()) break
                        for (e in collectGenreEntries(Genres.Def(w, w, listOf(w)), w, heard, exclude, seen, soft, benched)) {
                            if (out.size >= RECO_COUNT) break
                            out.add(e)
                        }
                    }
                    MusicService.diagAppend("reco: tras el relleno por búsqueda = ${out.size}")
                }
            } catch (e: Throwable) {
                MusicService.diagAppend("reco: la búsqueda falló: ${e.javaClass.simpleName}: ${e.message}")
            }
            // If the final assembly throws, the raw harvest is delivered in its collected order,
            // without the artist cap or shuffle.
            val result = try { assembleReco(out, benched) } catch (e: Throwable) { out.toList() }
            MusicService.diagAppend("reco: total juntado = ${out.size} (final ${result.size})")
            // Exceptions from onReady are swallowed, so a failing callback ends the worker thread
            // quietly.
            try { onReady(result) } catch (_: Throwable) { }
        }.start()
    }

    /** Mete los ítems de una página de la tendencia a la lista (sin repetidos, sin las ya
     *  escuchadas ni las excluidas; las de [soft] van a la banca). */
    private fun collectFetched(
        out: MutableList<PlaylistsStore.Entry>,
        seen: HashSet<String>,
        heard: Set<String>,
        exclude: Set<String>,
        soft: Set<String>,
        benched: MutableList<PlaylistsStore.Entry>,
        items: List<InfoItem>,
    ) {
        for (it in items) {
            if (out.size >= RECO_COUNT) return
            val si = it as? StreamInfoItem ?: continue
            val e = entryOfStream(si) ?: continue
            // The song is marked seen before the heard and exclude checks, so an excluded song
            // also stops later duplicates. Soft songs go to the bench, not the list.
            if (e.uri in seen) continue
            seen.add(e.uri)
            if (e.key in heard) continue
            if (e.key in exclude) continue
            if (e.key in soft) benched.add(e) else out.add(e)
        }
    }

    /**
     * ¿El título+artista pinta claramente de OTRO género? Si apunta a otro lado,
     * la canción no entra.
     */
    private fun smellsForeign(e: PlaylistsStore.Entry, genre: Genres.Def): Boolean {
        for (g in Genres.ALL) {
            if (g.label == genre.label) continue
            if (Genres.matches(g, e.artist, e.title)) return true
        }
        return false
    }

    /**
     * Resultados de una búsqueda filtrada a MÚSICA: primera página y, si falta, la
     * siguiente, sin repetidos y (en géneros conocidos) sin canciones de otro género.
     * Las de [soft] van a [benched] en vez de a la lista.
     */
    private fun collectGenreEntries(
        genre: Genres.Def,
        query: String,
        heard: Set<String>,
        exclude: Set<String>,
        seen: HashSet<String>,
        soft: Set<String> = emptySet(),
        benched: MutableList<PlaylistsStore.Entry>? = null,
    ): List<PlaylistsStore.Entry> {
        val out = ArrayList<PlaylistsStore.Entry>()
        try {
            val svc = NewPipe.getService(0)
            val qh = svc.searchQHFactory.fromQuery(query, listOf("music_songs"), "")
            val ex = svc.getSearchExtractor(qh)
            ex.fetchPage()
            val page = ex.initialPage
            collectGenreItems(out, genre, seen, heard, exclude, soft, benched, page.items)
            // The second page is requested only if the first page did not fill 30 and more results
            // exist.
            if (out.size >= RECO_COUNT || !page.hasNextPage()) return out
            if (pastDeadline()) return out
            try {
                collectGenreItems(out, genre, seen, heard, exclude, soft, benched,
                    ex.getPage(page.nextPage).items)
            } catch (_: Exception) { }
        } catch (e: Exception) {
            // On failure the error is logged and whatever was collected so far is returned, never
            // an exception.
            MusicService.diagAppend("reco: género ${genre.label} falló: ${e.javaClass.simpleName}: ${e.message}")
        }
        return out
    }

    private fun collectGenreItems(
        out: MutableList<PlaylistsStore.Entry>,
        genre: Genres.Def,
        seen: HashSet<String>,
        heard: Set<String>,
        exclude: Set<String>,
        soft: Set<String>,
        benched: MutableList<PlaylistsStore.Entry>?,
        items: List<InfoItem>,
    ) {
        for (it in items) {
            if (out.size >= RECO_COUNT || pastDeadline()) return
            val si = it as? StreamInfoItem ?: continue
            val e = entryOfStream(si) ?: continue
            // Filtro de género: solo si el foco es un género conocido (no un artista ni
            // una búsqueda por país).
            if (Genres.byLabel(genre.label) != null && smellsForeign(e, genre)) continue
            if (e.uri in seen) continue
            seen.add(e.uri)
            if (e.key in heard) continue
            if (e.key in exclude) continue
            if (e.key in soft) benched?.add(e) else out.add(e)
        }
    }

    /**
     * Recomendaciones de UN género, en un hilo propio: la búsqueda del género (con
     * hasta 3 páginas extra) y, si no alcanza, hasta 4 búsquedas por sus palabras clave
     * (anclas). Las canciones que pintan de otro género se descartan.
     * onReady se llama SIEMPRE con lo que haya.
     */
    fun fetchGenreReco(
        ctx: Context,
        genre: Genres.Def,
        exclude: Set<String> = emptySet(),
        soft: Set<String> = emptySet(),
        onReady: (List<PlaylistsStore.Entry>) -> Unit,
    ) {
        Thread {
            if (!AppState.awaitDoor(120_000)) { onReady(emptyList()); return@Thread }
            val out = ArrayList<PlaylistsStore.Entry>()
            val benched = ArrayList<PlaylistsStore.Entry>()
            // An IntArray so that collectGenreReco can increment the shared counter across several
            // runGenreQuery calls.
            val foreign = intArrayOf(0)          // cuántas se descartaron por pintar de OTRO género
            var anchorsUsed = 0
            try {
                harvestDeadlineMs = System.currentTimeMillis() + 90_000 // tope de 90 s para juntar
                OnlineAudio.ensureNewPipe()
                val heard = heardKeys(ctx)
                val svc = NewPipe.getService(0)
                // Una canción ya vista no vuelve a entrar por otra búsqueda.
                val seen = HashSet<String>()
                // 1) Foco: la búsqueda del género (según el país), con filtro de género.
                runGenreQuery(svc, out, genre, foreign, seen, heard, exclude, soft, benched, recoQueryFor(ctx, genre), maxExtra = 3)
                // 2) ¿No alcanzó? ANCLAS: las palabras clave del género, primero las de
                // varias palabras, después las sueltas que no son la etiqueta misma.
                if (out.size < RECO_COUNT) {
                    // Multi-word keys come first, then single words other than the normalized
                    // label, at most 4 in all. For example, keys ["a b", "c", label] give ["a b",
                    // "c"].
                    val labelNorm = Genres.normalize(genre.label)
                    val multi = genre.keys.filter { it.contains(" ") }
                    val uniq = genre.keys.filter { !it.contains(" ") && it != labelNorm }
                    val anchors = (multi + uniq).take(4)
                    for (v in anchors) {
                        if (out.size >= RECO_COUNT) break
                        anchorsUsed++
                        runGenreQuery(svc, out, genre, foreign, seen, heard, exclude, soft, benched, v, maxExtra = 0)
                    }
                }
            } catch (e: Throwable) {
                MusicService.diagAppend("reco: la búsqueda por género falló: ${e.javaClass.simpleName}: ${e.message}")
            }
            val result = try { assembleReco(out, benched) } catch (e: Throwable) { out.toList() }
            // Los intrusos vienen descartados camino atrás (smellsForeign).
            MusicService.diagAppend("reco: total por género = ${out.size} (final ${result.size}, fuera de género: ${foreign[0]}, anclas: $anchorsUsed)")
            try { onReady(result) } catch (_: Throwable) { }
        }.start()
    }

    /** Recoge SOLO las canciones del género: las que pintan de otro género se cuentan y
     *  se descartan; las repetidas, ya escuchadas o excluidas no entran; las de [soft]
     *  van a la banca. */
    private fun collectGenreReco(
        out: MutableList<PlaylistsStore.Entry>,
        genre: Genres.Def,
        foreign: IntArray,
        seen: HashSet<String>,
        heard: Set<String>,
        exclude: Set<String>,
        soft: Set<String>,
        benched: MutableList<PlaylistsStore.Entry>,
        items: List<InfoItem>,
    ) {
        for (it in items) {
            if (out.size >= RECO_COUNT) return
            val si = it as? StreamInfoItem ?: continue
            val e = entryOfStream(si) ?: continue
            // Foreign songs are rejected before the seen check, so they are never marked seen and
            // are counted each time a search returns them.
            if (smellsForeign(e, genre)) { foreign[0]++; continue }
            // seen.add returns false for a uri already taken, which skips the duplicate in the
            // same step.
            if (!seen.add(e.uri)) continue
            if (e.key in heard) continue
            if (e.key in exclude) continue
            if (e.key in soft) benched.add(e) else out.add(e)
        }
    }

    /** Una consulta de género a búsqueda (música), recogiendo canciones hasta llenar
     *  o agotar la primera página + [maxExtra] páginas más. */
    private fun runGenreQuery(
        svc: StreamingService,
        out: MutableList<PlaylistsStore.Entry>,
        genre: Genres.Def,
        foreign: IntArray,
        seen: HashSet<String>,
        heard: Set<String>,
        exclude: Set<String>,
        soft: Set<String>,
        benched: MutableList<PlaylistsStore.Entry>,
        query: String,
        maxExtra: Int,
    ) {
        // Checked only before starting. A query already running finishes its pages, but the
        // per-item collectors do not check the deadline.
        if (pastDeadline()) return   // pasado el tope, no se lanzan más búsquedas
        try {
            val qh = svc.searchQHFactory.fromQuery(query, listOf("music_songs"), "")
            val ex = svc.getSearchExtractor(qh)
            ex.fetchPage()
            var page = ex.initialPage
            collectGenreReco(out, genre, foreign, seen, heard, exclude, soft, benched, page.items)
            var extra = 0
            // maxExtra = 0 reads only the first page. maxExtra = 3 reads at most four pages. Stops
            // early at 30 songs or when no next page exists.
            while (out.size < RECO_COUNT) {
                if (!page.hasNextPage() || extra >= maxExtra) break
                page = ex.getPage(page.nextPage)
                collectGenreReco(out, genre, foreign, seen, heard, exclude, soft, benched, page.items)
                extra++   // una página extra más
            }
        } catch (e: Exception) {
            MusicService.diagAppend("reco: consulta «$query» falló: ${e.javaClass.simpleName}")
        }
    }

    /** Propuesta nueva según el género ELEGIDO (o la recomendación general si no hay). */
    fun fetchFreshReco(
        ctx: Context,
        exclude: Set<String> = emptySet(),
        soft: Set<String> = emptySet(),
        onReady: (List<PlaylistsStore.Entry>) -> Unit,
    ) {
        val g = Genres.byLabel(recoGenre(ctx))
        // Antes de entregar se quita lo que saltaste (dropSkipped), salvo tus favoritos.
        val done: (List<PlaylistsStore.Entry>) -> Unit = { onReady(dropSkipped(ctx, it)) }
        if (g != null) fetchGenreReco(ctx, g, exclude, soft, done) else fetchReco(ctx, exclude, soft, done)
    }

    /**
     * Recomendaciones COMPACTAS (hasta 15) para una lista: de los 2 intérpretes más
     * presentes en las SEMILLAS y de su género dominante, barajadas, sin las de
     * [exclude]. onReady se llama SIEMPRE con lo que haya.
     */
    fun fetchForPlaylist(
        ctx: Context,
        seeds: List<PlaylistsStore.Entry>,
        exclude: Set<String>,
        onReady: (List<PlaylistsStore.Entry>) -> Unit,
    ) {
        Thread {
            // Espera la puerta (hasta 2 min); si no se abre, entrega vacío.
            if (!AppState.awaitDoor(120_000)) { onReady(emptyList()); return@Thread }
            val out = ArrayList<PlaylistsStore.Entry>()
            val bench = ArrayList<PlaylistsStore.Entry>()
            try {
                harvestDeadlineMs = System.currentTimeMillis() + 90_000 // tope de 90 s para juntar
                OnlineAudio.ensureNewPipe()
                OnlineAudio.applyContentCountry(effectiveRecoCountry(ctx))
                val heard = heardKeys(ctx)
                val seen = HashSet<String>()
                // Los 2 intérpretes que más se repiten en las semillas (sin distinguir
                // mayúsculas; se muestra como apareció primero).
                val counts = HashMap<String, Int>()
                val pretty = HashMap<String, String>()
                for (e in seeds) {
                    val a = e.artist.orEmpty().trim()
                    if (a.isEmpty()) continue
                    val k = a.lowercase(Locale.ROOT)
                    counts[k] = (counts[k] ?: 0) + 1
                    if (!pretty.containsKey(k)) pretty[k] = a
                }
                val artists = counts.entries.sortedByDescending { it.value }
                    .take(2).map { pretty[it.key] ?: it.key }
                var dom: Genres.Def? = null
                var domCount = 0
                // Strict > keeps the earliest genre in Genres.ALL on a tie. It stays null when no
                // seed matches any genre.
                for (g in Genres.ALL) {
                    val n = seeds.count { Genres.matches(g, it.artist, it.title) }
                    if (n > domCount) { domCount = n; dom = g }
                }
                val sources = ArrayList<List<PlaylistsStore.Entry>>()
                for (a in artists)
                    sources.add(collectGenreEntries(
                        Genres.Def(a, a, listOf(a)), a, heard, exclude, seen, benched = bench))
                // El género dominante entra solo si lo comparten 2 semillas o más.
                if (dom != null && domCount >= 2)
                    sources.add(collectGenreEntries(
                        dom, recoQueryFor(ctx, dom), heard, exclude, seen, benched = bench))
                var i = 0
                var any = true
                // Same round-robin as fetchReco, with a cap of 15: artist sources first, then the
                // dominant genre.
                while (out.size < 15 && any) {
                    any = false
                    for (src in sources) {
                        if (i < src.size && out.size < 15) { out.add(src[i]); any = true }
                    }
                    i++
                }
                MusicService.diagAppend("lista: recomendaciones juntadas = ${out.size}")
            } catch (e: Throwable) {
                MusicService.diagAppend("lista: la recomendación falló: ${e.javaClass.simpleName}")
            }
            // Se arma la lista (con la banca si falta), se quita lo que saltaste y se
            // entregan como mucho 15.
            val result = try { dropSkipped(ctx, assembleReco(out, bench)) } catch (e: Throwable) { out.toList() }
            try { onReady(result.take(15)) } catch (_: Throwable) { }
        }.start()
    }

    /**
     * La Hora Loca de Loky: la misma búsqueda filtrada, pero SOLO de los géneros bailables
     * que declaraste (cumbia, salsa, merengue, reguetón, bachata, vallenato, electrónica,
     * huayno, pop). Si no has declarado ninguno, cae a cumbia, salsa, merengue y reguetón.
     */
    fun fetchPartyReco(
        ctx: Context,
        exclude: Set<String> = emptySet(),
        onReady: (List<PlaylistsStore.Entry>) -> Unit
    ) {
        Thread {
            if (!AppState.awaitDoor(120_000)) { onReady(emptyList()); return@Thread }
            val out = ArrayList<PlaylistsStore.Entry>()
            val benched = ArrayList<PlaylistsStore.Entry>()
            try {
                harvestDeadlineMs = System.currentTimeMillis() + 90_000 // tope de 90 s para juntar
                OnlineAudio.ensureNewPipe()
                val seen = HashSet<String>()
                val declared = ServerLink.tasteGenres(ctx).mapNotNull { Genres.byLabel(it) }
                // Declared labels are matched by exact text against DANCE_LABELS, so spelling and
                // accents must match the Genres labels.
                val dance = declared.filter { it.label in DANCE_LABELS }
                val genres = if (dance.isNotEmpty()) dance
                             else listOf("Cumbia", "Salsa", "Merengue", "Reguetón").mapNotNull { Genres.byLabel(it) }
                // Una fuente por género bailable, intercaladas en rondas.
                val gc = genres.map { g ->
                    collectGenreEntries(g, recoQueryFor(ctx, g), emptySet(), exclude, seen, benched = benched)
                }
                MusicService.diagAppend("hora loca: por género " +
                    genres.zip(gc).joinToString { "${it.first.label}=${it.second.size}" })
                var i = 0
                var any = true
                while (out.size < RECO_COUNT && any) {
                    any = false
                    for (src in gc) {
                        if (i < src.size && out.size < RECO_COUNT) { out.add(src[i]); any = true }
                    }
                    i++
                }
            } catch (e: Throwable) {
                MusicService.diagAppend("hora loca: la búsqueda falló: ${e.javaClass.simpleName}: ${e.message}")
            }
            val result = try { assembleReco(out, benched) } catch (e: Throwable) { out.toList() }
            MusicService.diagAppend("hora loca: total juntado = ${out.size} (final ${result.size})")
            // Skipped songs are removed after assembly, so the party list can be shorter than 30.
            try { onReady(dropSkipped(ctx, result)) } catch (_: Throwable) { }
        }.start()
    }

    /** Precarga en PRIORIDAD el inicio de cada canción en línea y pide sus cabezas al
     *  caché de audio. */
    fun preloadEntries(ctx: Context, entries: List<PlaylistsStore.Entry>) {
        // Only online entries are preloaded. Local files are ignored, and an all-local list does
        // nothing.
        val online = entries.filter { it.online }.map { it.uri }
        if (online.isEmpty()) return
        MusicService.prefetchPriority(online)
        // Each uri is paired with offset 0L so that only the start of each track is requested.
        StreamFileCache.ensureHeads(ctx, online.map { it to 0L })  // inicios
    }

    /* ---------------- Loky te recomienda ---------------- */

    // Tope de tiempo para juntar canciones en una ronda (0 = sin tope).
    @Volatile private var harvestDeadlineMs = 0L
    /**
     * A deadline of 0 means no limit. Otherwise it is the wall-clock time set when a harvest
     * starts.
     */
    private fun pastDeadline(): Boolean =
        harvestDeadlineMs > 0 && System.currentTimeMillis() > harvestDeadlineMs

    @Volatile internal var ensuringReco = false // para no pedir 2 listas a la vez
    @Volatile private var ensuringSince = 0L      // cuándo se prendió el semáforo
    @Volatile internal var recoGen = 0           // se incrementa en cada pedido: invalida los que siguen en vuelo
    internal var refreshingReco = false    // candado de refreshReco: 1 a la vez

    /**
     * Trae una lista NUEVA para "Loky te recomienda", sin repetir las de la lista actual.
     * onDone recibe true si la reemplazó; false si ya había un pedido en curso, si la
     * respuesta llegó tarde o si vino vacía (la lista queda intacta).
     */
    fun refreshReco(
        ctx: Context,
        onDone: (Boolean) -> Unit,
    ) {
        if (refreshingReco) { onDone(false); return }
        refreshingReco = true
        recoGen++                            // invalida los pedidos anteriores que sigan en vuelo
        val gen = recoGen
        // The current entries are passed as exclude, so a refresh never brings back a song already
        // shown in the list.
        val exclude = PlaylistsStore.get(ctx, ID_RECO)?.entries?.map { it.key }?.toSet() ?: emptySet()
        fetchFreshReco(ctx, exclude) { fresh ->
            refreshingReco = false
            // Si otro pedido empezó en el ínterin, esta tanda llegó tarde y se TIRA.
            if (gen != recoGen) { onDone(false); return@fetchFreshReco }
            if (fresh.isNotEmpty()) {
                PlaylistsStore.put(ctx, PlaylistsStore.Playlist(ID_RECO, NAME_RECO, "loky", fresh, today()))
                stampRecoAt(ctx); preloadEntries(ctx, fresh); onDone(true)
            } else onDone(false)
        }
    }

    /** Quita de las listas generadas (recomendación y Hora Loca) las canciones que el
     *  filtro infantil marca. */
    private fun purgeKids(ctx: android.content.Context) {
        for (id in listOf(ID_RECO, ID_PARTY)) {
            try {
                val pl = PlaylistsStore.get(ctx, id) ?: continue
                val kept = pl.entries.filter { !KidsFilter.isKids(it.title, it.artist) }
                if (kept.size != pl.entries.size) {
                    // The stored playlist is rewritten only when something was removed. A failure
                    // for one list does not stop the other.
                    PlaylistsStore.put(ctx, pl.copy(entries = kept))
                    MusicService.diagAppend("reco: limpieza infantil en $id (${pl.entries.size} -> ${kept.size})")
                }
            } catch (_: Exception) { }
        }
    }

    /**
     * Llamarlo al abrir la app: deja "Las que más escuchas" al día y, si "Loky te
     * recomienda" no es de hoy, está vacía o tiene más de una hora, pide una nueva a
     * internet (en segundo plano). Si vuelve vacía, deja lo que ya había o, si no había
     * nada, el respaldo sin red. onRecoUpdated se llama al terminar (o enseguida si no
     * se pidió nada).
     */
    fun ensureDaily(ctx: Context, onRecoUpdated: () -> Unit) {
        // Runs before the daily checks, so a kept recommendation never shows songs that the kids
        // filter flags.
        purgeKids(ctx)
        val day = today()

        // 1) Las más escuchadas: se rearma en instantes (datos locales)
        val top = PlaylistsStore.get(ctx, ID_TOP)
        if (top == null || top.day != day) {
            val e = buildTop(ctx)
            PlaylistsStore.put(ctx, PlaylistsStore.Playlist(ID_TOP, NAME_TOP, "loky", e,
                if (e.isNotEmpty()) day else ""))
        }

        // 2) Loky te recomienda: vieja si no es de hoy, está vacía o pasó más de 1 hora.
        val reco = PlaylistsStore.get(ctx, ID_RECO)
        val recoAge = System.currentTimeMillis() - recoAt(ctx)
        // Stale unless all four hold: the playlist exists, its day equals today, it has entries
        // and it was stamped at most 3 600 000 ms (one hour) ago. A missing stamp reads as 0, so
        // the age is huge and the list counts as stale.
        val recoStale = !(reco != null && reco.day == day && reco.entries.isNotEmpty() && recoAge <= 3_600_000L)
        // Un pedido colgado más de 150 s libera el semáforo.
        if (ensuringReco && System.currentTimeMillis() - ensuringSince > 150_000L) ensuringReco = false
        var launched = false
        if (recoStale && !ensuringReco) {
            launched = true
            ensuringReco = true
            ensuringSince = System.currentTimeMillis()
            // Every launch here and every refreshReco bumps recoGen. A callback whose captured gen
            // no longer matches must not write the playlist.
            recoGen++
            val gen = recoGen
            val prevKeys = reco?.entries?.map { it.key }?.toSet() ?: emptySet()
            MusicService.diagAppend("reco: pidiendo propuesta nueva…")
            fetchFreshReco(ctx, prevKeys, emptySet()) { entries ->
                ensuringReco = false
                // A superseded answer still reports completion, so the caller is not left waiting,
                // but it leaves the stored list untouched.
                if (gen != recoGen) { onRecoUpdated(); return@fetchFreshReco }
                if (entries.isNotEmpty()) {
                    PlaylistsStore.put(ctx, PlaylistsStore.Playlist(ID_RECO, NAME_RECO, "loky", entries, day))
                    stampRecoAt(ctx)
                    preloadEntries(ctx, entries)
                    MusicService.diagAppend("reco: llegó con ${entries.size} canciones")
                } else if (reco != null && reco.entries.isNotEmpty()) {
                    MusicService.diagAppend("reco: la búsqueda volvió vacía; se queda la guardada (${reco.entries.size})")
                } else {
                    val fb = buildRecoFallback(ctx)
                    MusicService.diagAppend("reco: la búsqueda volvió vacía; respaldo = ${fb.size}")
                    // When there is no stored list at all, the fallback is written even if empty.
                    // Its day is "", so the next ensureDaily call treats it as stale and asks
                    // again.
                    if (fb.isNotEmpty() || reco == null)
                        PlaylistsStore.put(ctx, PlaylistsStore.Playlist(ID_RECO, NAME_RECO, "loky", fb, ""))
                }
                onRecoUpdated()
            }
        }
        if (!launched) onRecoUpdated()
    }
}

/*
 * Turns spoken Spanish text into player actions and search strings. handleCommand normalizes the
 * text and tries a fixed sequence of matchers (seek, skip, volume, repeat, shuffle, sleep timer,
 * favorites, TV, now-playing, restart, open player, basic media controls), and stops at the first
 * one that claims it. Those matchers act on MusicService, FavoritesStore or the system music
 * stream. resolveQuery turns a search phrase into a genre query or a spelling-corrected string,
 * built from the user's favorites and most-heard titles, and findBestMatch ranks result
 * candidates. startVoiceRecognition launches the recognizer and extractSpokenText reads its first
 * result back, while every matcher compares against normalizeText output, so trigger phrases are
 * written in that normalized form.
 */
package com.galsanor.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.speech.RecognizerIntent
import android.widget.Toast
import java.text.Normalizer
import java.util.Locale

/**
 * Keeps no mutable state of its own; playback and favorites state is read from MusicService and
 * FavoritesStore on every call.
 */
object VoiceCommandParser {

    // Números en palabra que se aceptan para volumen y saltos
    private val NUMBER_WORDS = mapOf(
        ""   to 1,  ""    to 1,  ""   to 2,  "tres"  to 3,
        "cuatro" to 4, "cinco" to 5,  "seis"  to 6,  "siete" to 7,
        "ocho"  to 8,  "nueve" to 9,  "diez"  to 10, "once"  to 11,
        "doce"  to 12
    )

    // Códigos para identificar qué solicitó la activity respecto al reconocimiento de voz
    const val REQUEST_CODE_VOICE       = 42753
    /**
     * Either constant is meant as the requestCode of startVoiceRecognition; Android returns the
     * same code with the activity result, which lets a first attempt be told apart from a retry.
     */
    const val REQUEST_CODE_VOICE_RETRY = 42754

    // ---------------------------------------------------------------------------
    // Helper: toast rápido
    // ---------------------------------------------------------------------------
    private fun showToast(context: Context, message: String) {
        // Toast.makeText needs a thread with a Looper, so every helper that reports through this
        // toast shares that requirement.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    // ---------------------------------------------------------------------------
    // Helper: corrección de palabras mal transcritas contra canciones conocidas
    // ---------------------------------------------------------------------------
    private fun correctSongName(context: Context, query: String): String {
        // Any exception while reading the stores or matching words makes the method return the
        // query unchanged, so correction can never block a search.
        try {
            // Titles and artists are gathered as whole strings; duplicates between favorites and
            // the top list are harmless because the map below keeps only the first spelling.
            val knownWords = mutableListOf<String>()
            
            // Favoritas
            FavoritesStore.all(context).forEach { song ->
                knownWords.add(song.title)
                song.artist?.let { knownWords.add(it) }
            }
            
            // Top 30
            val top30 = FavoritesStore.topHeard(context, 30)
            top30.forEach { entry ->
                knownWords.add(entry.title)
                entry.artist?.let { knownWords.add(it) }
            }

            // With no catalog to compare against, there is nothing to correct toward.
            if (knownWords.isEmpty()) return query

            // Se crea un mapa de "palabra normalizada" → "palabra original" para búsquedas O(1).
            // Se normaliza cada palabra del catálogo ANTES de insertarla en el mapa.
            val uniqueKnownWords = mutableMapOf<String, String>() // normalizada → original
            // Each catalog word of four or more characters is keyed by its normalized form.
            // mutableMapOf keeps insertion order, so favorites come before top-heard words, and
            // putIfAbsent keeps the first original spelling.
            knownWords.forEach { text ->
                text.split(Regex("")).forEach { word ->
                    if (word.length >= 4) {
                        // PERF: normalizar ANTES de guardar, no durante cada iteración de búsqueda.
                        // Si hay conflicto (dos palabras que normalizan igual), se conserva la primera.
                        uniqueKnownWords.putIfAbsent(normalizeText(word), word)
                    }
                }
            }

            if (uniqueKnownWords.isEmpty()) return query

            // Stop words are compared in normalized form and are always appended as spoken, never
            // replaced by a catalog word.
            val stopWords = setOf(
                "quiero", "busca", "buscar", "ponme", "para", "como", 
                "esta", "este", "cancion", "musica", "video"
            )

            val queryWords = query.split(Regex(""))
            val resultBuilder = StringBuilder()

            for (word in queryWords) {
                // The normalized form is used for every comparison, but only the spoken word or a
                // stored original is ever appended.
                val normalizedWord = normalizeText(word)
                
                // Omitir palabras cortas, genéricas o que ya están exactas
                if (word.length < 4 || uniqueKnownWords.containsKey(normalizedWord) || stopWords.contains(normalizedWord)) {
                    resultBuilder.append(word)
                    continue
                }

                // Omitir si la palabra tiene caracteres no alfabéticos (números, símbolos)
                if (!normalizedWord.all { it.isLetter() }) {
                    resultBuilder.append(word)
                    continue
                }

                // Umbral dinámico de distancia de Levenshtein según la longitud de la palabra
                val maxDist = if (normalizedWord.length <= 6) 1 else 2 // threshold basado en 'normalizedWord'

                // Buscar la palabra más cercana de forma difusa comparando palabra completa a palabra completa
                val bestMatches = uniqueKnownWords.keys.filter { dbWord -> matchesWithin(normalizedWord, dbWord, maxDist) } 

                // PERF: O(n) en lugar de O(n log n) — no necesitamos ordenar todo para obtener el mejor
                val bestMatch = bestMatches.reduceOrNull { a, b ->
                    if (levenshteinDistance(normalizedWord, a) <= levenshteinDistance(normalizedWord, b)) a else b
                }

                if (bestMatch != null) {
                    // The corrected word is the original catalog spelling, not its normalized key.
                    resultBuilder.append(uniqueKnownWords[bestMatch])
                } else {
                    resultBuilder.append(word)
                }
            }

            return resultBuilder.toString()
        } catch (e: Exception) {
            return query
        }
    }

    // ---------------------------------------------------------------------------
    // Helper: guardar la canción actual en favoritos
    // ---------------------------------------------------------------------------
    private fun addToFavorites(context: Context, normalized: String) = run {
        // Triggers are matched against the normalized command; returning false lets handleCommand
        // go on to the later matchers.
        val triggers = listOf(
            "a favoritos", "en favoritos", "a favoritas",
            "en favoritas", "me gusta esta cancion", "me encanta esta"
        )
        if (!triggers.any { normalized.contains(it) }) return@run false

        // Without a current track the command is not claimed, so later matchers in handleCommand
        // still see the text.
        val uri = MusicService.currentUri ?: return@run false
        val isOnline = MusicService.isCurrentOnline
        // The key combines the URI and the online flag, so the same URI can give different keys
        // depending on that flag.
        val key = FavoritesStore.keyOf(uri, isOnline)

        // An existing favorite still counts as handled; only the toast differs.
        if (FavoritesStore.isFav(context, key)) {
            showToast(context, "Esa ya está en tus favoritas, causita")
            return@run true
        }

        val title = MusicService.displayName
        val artist = MusicService.currentArtist
        val source = uri.toString()
        val artwork = MusicService.currentArtwork
        FavoritesStore.add(
            context, FavoritesStore.Fav(key, title, artist, source, isOnline, artwork, false)
        )
        showToast(context, "¡A tus favoritas, causita!")
        true
    }

    // ---------------------------------------------------------------------------
    // Helpers de comandos de delegación
    // ---------------------------------------------------------------------------
    fun parseSkipAmount(raw: String): Int? {
    // The first forward or backward verb decides the result. The word right after it must be
    // digits or a NUMBER_WORDS entry, otherwise the result is null without looking at later verbs.
    // Example: the words "retrocede" followed by "3" give -3.
    val normalized = normalizeText(raw)
    val words = normalized.split(Regex("")).filter { it.isNotBlank() }

    val forwardWords = setOf(
        "avanza", "avanzar", "adelanta", "adelantar", "adelante",
        "salta", "saltar", "brinca", "pasa", "pasar"
    )
    val backwardWords = setOf("retrocede", "retroceder", "atrasa", "atrasar", "regresa", "regresar")

    for (i in words.indices) {
        val word = words[i]
        val isBack = word in backwardWords
        
        if (word !in forwardWords && !isBack) continue
        
        // A verb as the last word ends the search with null.
        val numWord = words.getOrNull(i + 1) ?: return null
        val num = numWord.toIntOrNull() ?: NUMBER_WORDS[numWord] ?: return null
        
        // Zero or negative counts are rejected, so the sign comes only from the verb.
        if (num <= 0) return null
        return if (isBack) -num else num
    }
    return null
}

    // ---------------------------------------------------------------------------
    // handleCommand — despacha comandos de audio sobre el player activo
    // ---------------------------------------------------------------------------
    fun handleCommand(ctx: Context, raw: String): Boolean {
    // Order matters: seeking runs before skipping, so "avanza 30 segundos" seeks 30 seconds
    // instead of being read as a skip of 30 songs. A false return means no matcher claimed the
    // text.
    val n = normalizeText(raw)

    // 1. Avance/retroceso en segundos o minutos
    val seekOffset = parseSeekOffset(n)
    if (seekOffset != null) {
        // Example: at 10 000 ms with an offset of -30 000 the target is -20 000, which is clamped
        // to 0. Forward seeks are capped at the duration.
        MusicService.seekTo((MusicService.currentPosition + seekOffset).coerceIn(0, MusicService.duration))
        return true
    }

    // 2. Avanzar o retroceder N canciones
    val skipCount = parseSkipAmount(raw)
    if (skipCount != null) {
        val currentIdx = MusicService.currentIndex
        // The skip only runs when currentIndex is non-negative; otherwise the command is claimed
        // as a skip but reported as not handled.
        if (currentIdx >= 0) {
            MusicService.startPlayIndex(ctx, currentIdx + skipCount)
            return true
        }
        return false
    }

    // 3. Volumen específico
    if (setVolumePercent(ctx, n)) return true

    // 4. Volumen relativo
    if (adjustVolume(ctx, n)) return true

    // 5. Repetición (One, All, Off)
    if (handleRepeat(n)) return true

    // 6. Aleatorio
    if (handleShuffle(n)) return true

    // 7. Temporizador/Dormir
    if (handleSleepTimer(ctx, n)) return true

    // 8. Favoritas
    if (addToFavorites(ctx, n)) return true

    // 9. Modo TV
    if (handleTvCommand(ctx, n)) return true

    // 10. Qué suena / Nombre del tema
    if (announceCurrentSong(ctx, n)) return true

    // 11. Reiniciar desde cero
    if ("desde el inicio" in n || "desde cero" in n || "empieza de nuevo" in n || "reinicia la cancion" in n) {
        MusicService.seekTo(0)
        return true
    }

    // 12. Abrir reproductor
    if ("abre el reproductor" in n || "muestra el reproductor" in n || 
        "muestra la letra" in n || "ver la letra" in n || "muestra la cola" in n) {
        try {
            ctx.startActivity(
                Intent(ctx, AudioPlayerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Exception) {}
        // A failed startActivity is swallowed; the command counts as handled either way.
        return true
    }

    // 13. Media Controls básicos
    when (classifyMediaCommand(raw)) {
        "next"   -> MusicService.skipToNext()
        "play"   -> if (!MusicService.isPlaying) MusicService.togglePlayPause()
        "prev"   -> MusicService.skipToPrevious()
        "pause"  -> if (MusicService.isPlaying) MusicService.togglePlayPause()
        else -> return false
    }
    // Play and pause only toggle when the state differs, so "play" while already playing does
    // nothing but is still handled.
    return true
}

    // ---------------------------------------------------------------------------
    // Comandos de modo
    // ---------------------------------------------------------------------------
    private fun handleRepeat(n: String): Boolean {
        // Modos de repetición del servicio: 0 = apagado, 1 = todo, 2 = una canción
        val targetMode = when {
            "sin repetir"         in n      ||
            "quita el repetir"    in n      ||
            "apaga el repetir"    in n      ||
            "no repitas"          in n      ||
            "deja de repetir"     in n      -> 0

            "repite esta"         in n      ||
            "repetir esta"        in n      ||
            "repite la cancion"   in n      ||
            "repetir la cancion"  in n      -> 2

            "repetir todo"        in n      ||
            "repite todo"         in n      ||
            "repetir la lista"    in n      ||
            "repetir siempre"     in n      -> 1

            else                            -> return false
        }
        // El servicio solo permite ciclar el modo, así que se avanza hasta llegar al deseado
        repeat(3) {
            // The when is evaluated top to bottom, so "no repitas la cancion" selects mode 0 even
            // though it also mentions the song. The mode is checked before each cycle, so at most
            // three cycles are tried; the result is true even if the target mode was never
            // reached.
            if (MusicService.repeatMode == targetMode) return true
            MusicService.cycleRepeatMode()
        }
        return true
    }

    // ---------------------------------------------------------------------------
    // Seek por voz ("avanza 1 minuto", "retrocede 30 segundos", etc.)
    // ---------------------------------------------------------------------------
    private val SEEK_PATTERN = Regex(
        "(avanza|adelanta|salta|retrocede|atrasa|regresa)" +
        "\\s+(\\d+)\\s*(segundos?|minutos?)"
    )

    /**
     * Only digits are accepted, so amounts spoken as words never match here and fall through to
     * the later matchers.
     */
    private fun parseSeekOffset(n: String): Int? {
        val m      = SEEK_PATTERN.find(n) ?: return null
        val amount = m.groupValues[2].toIntOrNull() ?: return null
        if (amount <= 0) return null
        // Example: "retrocede 2 minutos" gives 2 * 60 000 = 120 000 ms, which the verb group turns
        // into -120 000.
        val ms     = if (m.groupValues[3].startsWith("min")) amount * 60_000 else amount * 1_000
        return if (m.groupValues[1] in setOf("retrocede", "atrasa", "regresa")) -ms else ms
    }

    private fun handleShuffle(n: String): Boolean {
    // Off phrases take priority: "quita el aleatorio" also contains "aleatorio", so both flags are
    // set and the target becomes false.
    val hasOff = "quita el aleatorio" in n || "sin aleatorio" in n || 
                 "apaga el aleatorio" in n || "quita la mezcla" in n
    
    val wordCount = n.split(Regex("")).size
    // "mezcla" only counts as a shuffle request when the split yields at most four pieces, so it
    // does not react inside longer sentences.
    val hasOn = "aleatorio" in n || ("mezcla" in n && wordCount <= 4)

    if (hasOff || hasOn) {
        val targetShuffle = !hasOff
        // Shuffle is only toggled when it differs from the target, so repeating the command
        // changes nothing.
        if (MusicService.isShuffle != targetShuffle) {
            MusicService.toggleShuffle()
        }
        return true
    }
    return false
}

    private fun handleSleepTimer(context: Context, n: String): Boolean {
        // cancelar el temporizador
        if ("cancela el dormir" in n || "quita el dormir" in n ||
            "sin temporizador" in n || "cancela el temporizador" in n) {
            // Cancel is checked first because "cancela el temporizador" also contains
            // "temporizador" and would otherwise reach the minutes branch.
            MusicService.cancelSleepTimer()
            return true
        }
        // "se apaga al terminar esta"
        if ("al terminar la cancion" in n && ("dormir" in n || "apaga" in n)) {
            // A value of -1 is passed for the end-of-song variant, separate from the positive
            // minute counts below.
            MusicService.setSleepTimer(-1)
            showToast(context, "Se apaga al terminar esta canción, causita")
            return true
        }
        // "apaga en X minutos"
        if ("dormir" in n || "temporizador" in n ||
            "apaga en" in n || "apagate en" in n) {
            // A timer word without "N minuto(s)" in digits returns false, so the text still
            // reaches the later matchers.
            val m = Regex("""(\d+)\s*minutos?""").find(n) ?: return false
            val minutes = m.groupValues[1].toIntOrNull() ?: return false
            if (minutes <= 0) return false
            MusicService.setSleepTimer(minutes)
            showToast(context, "Dormir en $minutes minutos, causita")
            return true
        }
        return false
    }

    // ---------------------------------------------------------------------------
    // Modo TV y volumen del sistema
    // ---------------------------------------------------------------------------
    
    private fun handleTvCommand(context: Context, n: String): Boolean {
    val mentionsTV = "karaoke" in n || "televisor" in n || 
                     "" in n || "la tele" in n
    
    val hasVerb    = "" in n || "enciende" in n || "activa" in n || 
                     "apaga" in n || "quita" in n || "muestra" in n || "pasa" in n
    
    // Both a TV word and a verb are required before the service is contacted.
    if (!mentionsTV || !hasVerb) return false
    
    // When TV mode is unavailable the command is not claimed, so later matchers may still act on
    // it.
    if (!MusicService.isTvModeAvailable) return false
    try {
        // The service is started with a custom action and a token from MusicService; a start
        // failure is swallowed and the command still counts as handled.
        val intent = Intent(context, MusicService::class.java)
            .setAction("com.galsanor.app.music.TV")
            .putExtra("at_token", MusicService.getServiceToken(context))
        context.startService(intent)
    } catch (e: Exception) {
    }
    return true
}
    
    private fun adjustVolume(context: Context, n: String): Boolean {
    val am: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
    val stream = AudioManager.STREAM_MUSIC
    val max    = am.getStreamMaxVolume(stream)
    val current = am.getStreamVolume(stream)

    val wantUp = "sube el volumen" in n || "subir el volumen" in n ||
                 "subele" in n || "mas volumen" in n
    val wantDown = "baja el volumen" in n || "bajar el volumen" in n ||
                   "bajale" in n || "menos volumen" in n

    // Absolute targets come first. Example: with max 15, "volumen a la mitad" gives 15 / 2 = 7,
    // and "sube el volumen" at 14 gives 16, capped at 15.
    val target = when {
        "volumen" in n && "maximo" in n -> max
        "volumen" in n && "mitad" in n -> max / 2
        wantUp -> (current + 2).coerceAtMost(max)
        wantDown -> (current - 2).coerceAtLeast(0)
        else -> return false
    }

    // Flags 0 leaves out FLAG_SHOW_UI, so the change is applied without showing the system volume
    // panel.
    am.setStreamVolume(stream, target, 0)
    return true
}

    // ---------------------------------------------------------------------------
    // Volumen por porcentaje hablado
    // ---------------------------------------------------------------------------
    private fun setVolumePercent(context: Context, n: String): Boolean {
    if ("volumen" !in n) return false

    // The first piece that parses as digits or is a NUMBER_WORDS entry is taken as the percentage;
    // "volumen 3" means 3 percent, not three steps.
    val value = n.split(Regex(""))
        .filter { it.isNotBlank() }
        .firstNotNullOfOrNull { word ->
            word.toIntOrNull() ?: NUMBER_WORDS[word]
        } ?: return false

    if (value !in 1..100) return false

    val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
    // The +50 rounds to the nearest step. Example: with max 15, 50 percent gives (750 + 50) / 100
    // = 8, and 1 percent gives (15 + 50) / 100 = 0.
    val target = (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * value + 50) / 100
    
    try {
        am.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
    } catch (_: Exception) {}
    
    return true
}

    // ---------------------------------------------------------------------------
    // Anuncio de la canción actual
    // ---------------------------------------------------------------------------
    private fun announceCurrentSong(context: Context, n: String): Boolean {
        val triggers = listOf("que suena", "que cancion es", "como se llama esta", "quien canta")
        if (triggers.none { it in n }) return false
        val name = MusicService.displayName
        // With no display name nothing is announced and later matchers get the text.
        if (name.isBlank()) return false
        val artist = MusicService.currentArtist
        showToast(
            context,
            if (!artist.isNullOrBlank()) "Suena «" + name + "" + artist + ", causita"
            else "Suena «$name», causita"
        )
        return true
    }

    // ---------------------------------------------------------------------------
    // Scoring de candidatos
    // ---------------------------------------------------------------------------
    private fun scoreCandidate(
        query: String,
        queryWords: Set<String>,
        blockers: List<String>,
        item: Pair<String, String>
    ): Int {
        // Scores add up to: +100 when the whole normalized query appears in title plus second
        // field, +10 per query word found there, and -15 per blocker in the title only. Example:
        // the whole query and two of its words present, plus one blocker in the title, give 100 +
        // 20 - 15 = 105.
        val text = normalizeText("${item.first} ${item.second}")
        var s    = if (query in text) 100 else 0
        queryWords.forEach    { if (it in text) s += 10 }
        val title = normalizeText(item.first)
        blockers.forEach      { if (it in title) s -= 15 }
        return s
    }

    // ---------------------------------------------------------------------------
    // Normalización y resolución de búsqueda
    // ---------------------------------------------------------------------------
    fun normalizeText(raw: String): String {
        // Lowercasing with Locale.ROOT keeps the result the same on devices with locale-specific
        // casing rules. NFD splits accented letters into base letter plus combining mark before
        // the replacement runs.
        val lower   = raw.lowercase(Locale.ROOT)
        val decomposed = Normalizer.normalize(lower, Normalizer.Form.NFD)
        return decomposed.replace(Regex(""), "")
    }

    fun findBestMatch(query: String, items: List<Pair<String, String>>): Int {
        // -1 signals an empty list; callers must handle it before indexing.
        if (items.isEmpty()) return -1
        val q = normalizeText(query)
        val queryWords = q.split(Regex("")).filter { it.length >= 3 }.toSet()
        // Without any query word of three or more characters, the first item is chosen without
        // scoring.
        if (queryWords.isEmpty()) return 0
        // Blockers the user actually spoke are dropped, so asking for a remix does not penalize
        // remixes.
        val blockers = listOf(
            "cover", "karaoke", "tributo", "remix", "mix", "vivo", "live", "version"
        ).filter { it !in queryWords }
        var bestIndex = 0
        var bestScore = Int.MIN_VALUE
        items.forEachIndexed { i, item ->
            val score = scoreCandidate(q, queryWords, blockers, item)
            // Because the comparison is strict, the earliest item wins a tie. The MIN_VALUE start
            // means the first item is always accepted.
            if (score > bestScore) { bestScore = score; bestIndex = i }
        }
        return bestIndex
    }

    fun resolveQuery(ctx: Context, raw: String): String {
    // The normalized form is used only for genre matching; spelling correction gets the stripped
    // text, so words left uncorrected keep their spoken form.
    val stripped = stripCommandPrefix(raw)
    val normalized = normalizeText(stripped)
    val singular   = if (normalized.endsWith("")) normalized.dropLast(1) else normalized

    Genres.ALL.forEach { genre ->
        val key = Genres.normalize(genre.label)
        val firstKey = genre.keys.firstOrNull().orEmpty()
        
        // The first genre whose normalized label or first key matches the whole phrase wins, and
        // its query replaces the spoken text entirely.
        if (normalized == key || singular == key || normalized == firstKey || singular == firstKey) {
            return genre.query
        }
    }

    return correctSongName(ctx, stripped)
}

    fun stripCommandPrefix(raw: String): String {
    val trimmed    = raw.trim().trimStart(*charArrayOf())
    val normalized = normalizeText(trimmed)
    val prefixes   = listOf(
        "ponme ", "", "toca ", "reproduce ", "quiero escuchar ",
        "quiero ", "busca ", "buscar "
    )
    // "quiero escuchar " is listed before "quiero ", so the longer prefix is stripped; only one
    // prefix is ever removed.
    val prefix = prefixes.firstOrNull { normalized.startsWith(it) } ?: return trimmed
    // The prefix is found in the normalized text but cut from the trimmed original by the same
    // length, and the remainder is trimmed again.
    return trimmed.substring(prefix.length).trim()
}

    /**
     * Null data or an empty result list gives an empty string, so callers only need a blank check.
     */
    fun extractSpokenText(data: Intent?): String =
        data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull()
            ?.trim()
            .orEmpty()

    // ---------------------------------------------------------------------------
    // Intent de reconocimiento de voz
    // ---------------------------------------------------------------------------
    fun startVoiceRecognition(
        activity: Activity,
        requestCode: Int,
        prompt: String = "¿Qué quieres escuchar?"
    ): Boolean {
        // The free-form language model suits arbitrary song titles rather than short fixed
        // commands.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "")
            putExtra(RecognizerIntent.EXTRA_PROMPT, prompt)
        }
        return try {
            activity.startActivityForResult(intent, requestCode)
            true
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(
                activity,
                "Tu celular no trae reconocimiento de voz",
                Toast.LENGTH_LONG
            ).show()
            false
        }
    }

    // PERF: comprueba si dos palabras normalizadas están a distancia de edición <= maxDist.
    // Evita llamar a levenshteinDistance (que aloca dos arrays) cuando ya sabemos de antemano
    // que la diferencia de longitudes supera el umbral.
    fun matchesWithin(word: String, target: String, maxDist: Int): Boolean {
        if (word.isEmpty() || target.isEmpty()) return false
        // The first-letter check and the length gap filter out most pairs before the distance
        // table is built. Example: "pausa" against "pausar" shares the first letter, has a gap of
        // 1 and a distance of 1, so it matches with maxDist 1.
        if (word.first() != target.first()) return false
        if (kotlin.math.abs(word.length - target.length) > maxDist) return false
        return levenshteinDistance(word, target) <= maxDist
    }
 
    fun levenshteinDistance(s1: String, s2: String): Int {
        if (s1 == s2) return 0
        if (s1.isEmpty()) return s2.length
        if (s2.isEmpty()) return s1.length

        // Two rolling rows replace the full matrix: prev[j] holds the distance from the first i-1
        // characters of s1 to the first j of s2. Each cell takes the cheapest of deletion,
        // insertion or substitution.
        var prev = IntArray(s2.length + 1) { it }
        var curr = IntArray(s2.length + 1)

        for (i in 1..s1.length) {
            curr[0] = i
            for (j in 1..s2.length) {
                val cost = if (s1[i - 1] == s2[j - 1]) 0 else 1
                curr[j] = minOf(
                    prev[j] + 1,
                    curr[j - 1] + 1,
                    prev[j - 1] + cost
                )
            }
            // Swapping the rows reuses both arrays, so after the last pass the answer is in prev,
            // not curr.
            val temp = prev
            prev = curr
            curr = temp
        }
        // Example: "sigue" against "siga" gives 2, one substitution plus one deletion.
        return prev[s2.length]
    }

    // Comandos de una a tres palabras reconocidos de forma aproximada
    private fun fuzzyMediaCommand(n: String): String? {
        val words = n.split(*charArrayOf()).filter { it.isNotEmpty() }
        // More than three pieces is treated as a sentence, not a command, and is not guessed at.
        if (words.size > 3) return null
        for (word in words) {
            // Words under five characters are skipped because one edit could turn them into
            // unrelated commands. Example: "siguente" is one edit from "siguiente" and gives
            // "next".
            if (word.length < 5) continue
            if (matchesWithin(word, "siguiente", 1) || matchesWithin(word, "proxima", 1)) return "next"
            if (matchesWithin(word, "anterior", 1)) return "prev"
            if (matchesWithin(word, "pausa", 1) || matchesWithin(word, "pausar", 1)) return "pause"
            if (matchesWithin(word, "sigue", 1) || matchesWithin(word, "seguir", 1)) return "play"
        }
        return null
    }

    fun classifyMediaCommand(raw: String): String? {
    val n         = normalizeText(raw).trim()
    val wordCount = n.split(*charArrayOf()).size

    // Phrase lookups only apply to short utterances, so these phrases inside a longer sentence do
    // not trigger controls.
    if (wordCount <= 5) {
        when {
            "la que sigue" in n || "otra cancion" in n || "pasa la cancion" in n || 
            "pasala" in n || "cambia la cancion" in n || "pon la siguiente" in n -> return "next"
            
            "la de antes" in n || "vuelve a la anterior" in n || 
            "pon la anterior" in n || "la anterior" in n -> return "prev"
            
            "para la musica" in n || "deten la musica" in n || "pausa la musica" in n -> return "pause"
            
            "sigue la musica" in n || "" in n || "" in n || "dale play" in n -> return "play"
        }
    }

    // Prefix checks apply at any length, so anything starting with "cambia", "salta", "siguiente"
    // or "proxima" is "next". "para" must stand alone, so sentences that merely begin with it are
    // not a pause.
    return when {
        n == "siguiente" || n == "proxima"    || n == "avanza"   ||
        n == "adelanta"  || n == "otra"       || n == "cambia"   ||
        n == "cambiar"   || n == "salta"      || n == "saltar"   ||
        n.startsWith("cambia")               ||
        n.startsWith("salta")                ||
        n.startsWith("siguiente")            ||
        n.startsWith("proxima")              -> "next"

        n == "anterior"  || n == "atras"      || n == "retrocede"||
        n == "regresa"   || n.startsWith("retrocede") ||
        n.startsWith("anterior") || n.startsWith("atras") -> "prev"

        n == "pausa"     || n == "pausar"     || n == "deten"    ||
        n == "detener"   || n == "para"       || n == "parar"    ||
        n == "stop"                                              -> "pause"

        // When no exact or prefix rule fits, fuzzy matching may still guess; a null result makes
        // handleCommand report the text as unhandled.
        n == "sigue"     || n == "seguir"     || n == "continua" ||
        n == "continuar" || n == "reproduce"  || n == "reanuda"  ||
        n == "play"      || n == "dale"                          -> "play"

        else -> fuzzyMediaCommand(n)
    }
}


}

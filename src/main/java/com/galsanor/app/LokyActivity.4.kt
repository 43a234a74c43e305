package com.galsanor.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.os.Handler
import android.widget.FrameLayout
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class LokyActivity : Activity() {

    private var danceWrap: FrameLayout? = null
    @Volatile private var lokyCheerPending = false
    @Volatile private var lokyFactBusy = false
    @Volatile private var lokyFactText: String? = null
    @Volatile private var lokyFactUsed = false
    private var lokyLastSayAt = 0L
    private var lokyReactionShown = false
    private var lokyShakeTurn = false
    private var talkPulseAnim: android.animation.ObjectAnimator? = null
    private val danceHandler: Handler
    private val lokyDatosCasa: List<Pair<String, String>>
    @Volatile private var lokyFactKey = ""
    private val lokyTecno: List<String>
    private val tecnoDeck: Neon.PhraseDeck
    private val lokyMusicaDatos: List<String>
    private val musicaDeck: Neon.PhraseDeck

    /** Late suave el contenedor mientras Loky habla: más letras, más pulsos (2 a 12). */
    private fun lokyTalkPulse(chars: Int) {
        val w = danceWrap ?: return
        talkPulseAnim?.cancel()
        // Thirty characters give 6 repeats. In REVERSE mode that is 7 legs of 150 ms, about 1 s of
        // pulsing. Short texts still get 2 repeats and long ones stop at 12.
        val pulses = (chars / 5).coerceIn(2, 12)
        val sx = ObjectAnimator.ofFloat(w, "scaleX", 1.0f, 1.035f)
        val sy = ObjectAnimator.ofFloat(w, "scaleY", 1.0f, 1.035f)
        for (a in listOf(sx, sy)) {
            a.duration = 150L
            a.repeatCount = pulses
            a.repeatMode = ValueAnimator.REVERSE
        }
        // Both animators share the same duration and repeat count, so one listener is enough. The
        // reset puts the container back to full size even if it ends mid-pulse.
        sy.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                w.scaleX = 1.0f
                w.scaleY = 1.0f
            }
        })
        sx.start()
        sy.start()
        talkPulseAnim = sx
    }

    /** Las canciones llegan con el canal del artista pegado ("Artista - Topic",
     *  "...VEVO"); para buscar datos hay que dejar solo a la persona. */
    private fun lokyCleanArtist(raw: String): String {
        var a = raw.trim()
        for (suf in listOf(" - Topic", "VEVO", "Vevo")) {
            val i = a.indexOf(suf)
            // The check is i > 0, so a name that begins with a suffix is not cut down to nothing.
            if (i > 0) a = a.substring(0, i)
        }
        // Drops everything from an optional "(" plus "feat." or "ft." to the end, in any case.
        // "Artista (feat. Otro)" becomes "Artista ".
        a = a.replace(Regex("(?i)\\(?(feat\\.|ft\\.).*$"), "")
        // Also strips dashes and commas left at the edges, so "Artista - " becomes "Artista".
        return a.trim().trim('-', ' ', ',')
    }

    /** Minúsculas + sin acentos, para cazar datos en el texto sin importar cómo lo
     *  traiga Wikipedia. */
    private fun lokyNorm(x: String): String = Normalizer
        .normalize(x.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")

    /** De un resumen de Wikipedia, elige la frase con dato musical duro (número uno,
     *  millones, récord, Grammy…) en vez de la presentación genérica: puntaje por
     *  palabras clave normalizadas. */
    private fun lokyBestSentence(ex: String): String? {
        var best: String? = null
        // The score must beat 2, so a sentence whose only merit is a digit never wins. A tie keeps
        // the earlier sentence.
        var bestScore = 2                       // umbral: hay que superarlo, si no → genérica
        // The lookbehind splits after the punctuation, so each sentence keeps its final mark.
        for (raw in ex.split(Regex("(?<=[.!?])\\s+"))) {
            val s = raw.trim()
            // 195 is the same limit the fallback text is trimmed to below.
            if (s.length !in 40..195) continue
            val low = lokyNorm(s)
            var sc = 0
            if (low.any { it.isDigit() }) sc += 2
            if ("millon" in low) sc += 3
            if ("record" in low) sc += 3
            if ("mas vendido" in low || "mas escuchado" in low) sc += 3
            if ("grammy" in low) sc += 3
            if ("primer" in low) sc += 2
            if ("numero uno" in low) sc += 2
            if ("platino" in low) sc += 2
            if ("premio" in low) sc += 1
            if (sc > bestScore) { bestScore = sc; best = s }
        }
        return best
    }

    /** Avisa qué se puso a sonar al cambiar de pista. */
    private fun lokySayWorld(title: String) {
        val t = title.trim().let { if (it.length > 60) it.take(60).trimEnd() + "…" else it }
        val msg = when {
            // En una radio no se "canta": se sintoniza.
            MusicService.queueFromRadio ->
                if (t.isNotBlank()) "📻 ¡Radio en vivo, causita! Suena $t" else "📻 ¡Radio en vivo, causita!"
            // Un podcast se escucha, se habla del episodio.
            MusicService.queueFromPodcast ->
                if (t.isNotBlank()) "🎙️ ¡Podcast, causita! Suena «$t»" else "🎙️ ¡Podcast, causita!"
            else ->
                if (t.isNotBlank()) "🎤 ¡Karaoke, causita! A cantar «$t»" else "🎤 ¡Karaoke, causita! ¡A cantar!"
        }
        lokyTypeSay(msg, 15000L)
    }

    /** Por cada tema: busca un dato casero y, si no hay, uno real en Wikipedia por el
     *  artista, en segundo plano. */
    private fun lokyPrepareFact() {
        val title = MusicService.currentTitle().trim()
        val artist = lokyCleanArtist(MusicService.currentArtist() ?: "")
        val key = lokyNorm(artist + "|" + title)
        // The key is normalized, so the same track reported again triggers nothing.
        if (key == lokyFactKey) return
        // An empty key means nothing has played yet, so the first track is not announced as a
        // change.
        val esCambio = lokyFactKey.isNotEmpty()      // ← cambio de pista (no el 1º arranque)
        lokyFactKey = key
        lokyCutSongComment()                         // si seguía hablando del tema anterior, se corta
        // Cambio de tema fuera de la cola de música (karaoke, radio, podcast): solo avisa
        // qué se puso, sin dato.
        if (esCambio && !MusicService.isMusicQueue()) {
            lokyCheerPending = false
            lokyFactText = null
            lokyFactUsed = true
            lokySayWorld(title)
            return
        }
        if (esCambio) {                              // nueva canción EN COLA: anuncia sí o sí
            lokyCheerPending = true
            lokyScheduleFactSay()
        }
        lokyFactText = null; lokyFactUsed = false
        if (artist.isBlank() && title.isBlank()) return
        val hay = lokyNorm("$artist $title")
        // The first matching home key wins, so list order matters. Keys are tested against
        // normalized text.
        for ((k, dato) in lokyDatosCasa) if (k in hay) {
            lokyFactText = dato; lokyScheduleFactSay(); return
        }
        // Sin dato casero: búsqueda real en Wikipedia por el artista.
        if (artist.isBlank() || lokyFactBusy) return
        lokyFactBusy = true
        Thread {
            try {
                val q = java.net.URLEncoder.encode(artist, "UTF-8")
                val c = (java.net.URL(
                    "https://es.wikipedia.org/w/api.php?action=query&prop=extracts&exintro&explaintext&format=json&titles=$q"
                ).openConnection() as java.net.HttpURLConnection).apply {
                    connectTimeout = 4000; readTimeout = 4000
                    setRequestProperty("User-Agent", "Galsanor-Loky")
                }
                val body = c.inputStream.bufferedReader().readText(); c.disconnect()
                val pages = org.json.JSONObject(body).getJSONObject("query").getJSONObject("pages")
                // The API keys pages by id, and "-1" marks a title with no page. Only the first
                // entry is read.
                val pid = pages.keys().next()
                if (pid != "-1") {
                    val ex = pages.getJSONObject(pid).optString("extract", "").trim()
                        .replace(Regex("\\s+"), " ")
                    // Summaries containing "puede referirse" are skipped.
                    if (!ex.contains("puede referirse")) {
                        // primero un dato musical duro (récord, premios); si no hay, el inicio
                        val dato = lokyBestSentence(ex) ?: ex.let { e ->
                            val cut = e.indexOf(". ")
                            // Takes the first sentence with its period only when it ends 40–190
                            // characters in.
                            if (cut in 40..190) e.substring(0, cut + 1) else e
                        }.let { s ->
                            // la opción genérica también debe entrar en la burbuja
                            if (s.length > 195) {
                                // Cuts at the last space at or before 192 and closes with a
                                // period. When that space is too early, it cuts hard at 192.
                                val cut2 = s.lastIndexOf(' ', 192)
                                if (cut2 > 60) s.substring(0, cut2).trim().trimEnd(',', ';', ':') + "."
                                else s.substring(0, 192).trim()
                            } else s
                        }
                        // el resumen debe hablar de música y el dato tener largo de oración
                        val exLow = ex.lowercase()
                        // The text is lowercased but not normalized, so accented and plain
                        // spellings are both listed.
                        val esMusica = listOf("cantante", "músico", "musico", "banda", "álbum",
                            "album", "canción", "cancion", "rapero", "compositor", "vocalista",
                            "orquesta", "guitarrista", "artista", "discografía", "discografia",
                            "sencillo", "grupo musical", "género musical", "genero musical"
                        ).any { exLow.contains(it) }
                        // If the track changed during the download, the result belongs to the old
                        // key and is dropped.
                        if (dato.length >= 40 && esMusica && lokyFactKey == key) {
                            lokyFactText = "Dato musical: $dato"
                            // se suelta desde el hilo principal, cuando toque
                            danceHandler.post { lokyScheduleFactSay() }
                        }
                    }
                }
            } catch (_: Exception) {
            } finally { lokyFactBusy = false }
        }.start()
    }

    private fun lokyDatoNext(): Boolean {
        val d = lokyFactText
        // Marked used before speaking, so a track's fact is told at most once.
        if (d != null && !lokyFactUsed) { lokyFactUsed = true; lokyTypeSay(d, 20000L, song = true); return true }
        return false
    }

    /** Programa el ánimo y el dato de la pista nueva; reintenta hasta 4 veces si en ese
     *  instante no pudo hablar. */
    private fun lokyScheduleFactSay() = lokyScheduleFactSay(0)

    private fun lokyScheduleFactSay(tries: Int) {
        val key = lokyFactKey
        danceHandler.postDelayed({
            // Callbacks scheduled for an earlier track do nothing.
            if (key != lokyFactKey) return@postDelayed
            if (lokyCheerPending && MusicService.isPlaying() && !lokyReactionShown) {
                lokyCheerPending = false
                if (!lokyFactUsed) {
                    if (!lokyDatoNext()) lokyTypeSay(lokyAlientoNext())
                } else lokyTypeSay(lokyAlientoNext())
                // Keeps watching, so a fact that arrives after the cheer is still told.
                lokyScheduleFactSay(1)               // rastrea el dato del tema NUEVO
            } else if (!lokyFactUsed && !lokyReactionShown &&
                System.currentTimeMillis() - lokyLastSayAt > 8_000) {
                lokyDatoNext()                       // el cambio nunca anunció → la info entra igual
            } else if (!lokyFactUsed && tries < 4) lokyScheduleFactSay(tries + 1)
        }, if (tries == 0) 4_000L else 6_000L)
    }

    /** Próxima curiosidad tech con el ciclo barajado. */
    private fun lokyTecnoNext(): String = lokyTecno[tecnoDeck.next()]

    /** Próxima curiosidad musical con el ciclo barajado. */
    private fun lokyMusicaDatoNext(): String = lokyMusicaDatos[musicaDeck.next()]

    /** Al sacudir se alternan dos datos: turno par → el dato del tema si sigue sonando
     *  (o una curiosidad musical); impar → una curiosidad tech. Nunca estalla. */
    private fun lokyShakeDato() {
        try {
            // Toggled first, so the first shake goes to the song's fact or a music curiosity.
            lokyShakeTurn = !lokyShakeTurn
            if (lokyShakeTurn) {
                val d = lokyFactText
                if (d != null && !lokyFactUsed && MusicService.isPlaying()) lokyDatoNext()
                else lokyTypeSay(lokyMusicaDatoNext(), 15000L)
            } else {
                lokyTypeSay(lokyTecnoNext(), 15000L)
            }
        } catch (e: Exception) {
            logLoky("sacudida: el dato falló: " + e.javaClass.simpleName + ": " + e.message)
        }
    }

    /** 0 = mañana (5–11 h), 1 = tarde (12–18 h), 2 = noche. */
    private fun lokyDayPart(): Int {
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        return when (h) {
            in 5..11 -> 0
            in 12..18 -> 1
            else -> 2
        }
    }

    /** Saludo de buenos días, una sola vez por día. */
    private fun lokyMomentoGreet() {
        if (lokyDayPart() != 0) return
        val prefs = getSharedPreferences("atomdown", MODE_PRIVATE)
        // Locale.US keeps the stored day format the same in any locale.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        if (prefs.getString("loky_greet_day", "") == today) return
        // Saved before speaking, so further calls the same day return early.
        prefs.edit().putString("loky_greet_day", today).apply()
        lokyTypeSay("¡Habla, causita, buenos días! Soy Loky: a empezar el día con música")
    }

    private fun lokyPresented(): Boolean =
        getSharedPreferences("atomdown", MODE_PRIVATE).getBoolean("loky_presented", false)

    private fun lokyPresentarse() {
        getSharedPreferences("atomdown", MODE_PRIVATE).edit().putBoolean("loky_presented", true).apply()
        lokyTypeSay("¡Hola! Soy Loky 🎵 Tu compañero de música en Galsanor — ¡mucho gusto, causa!", 6000L)
        lokyTypeSay(
            "Nos vamos a divertir: yo bailo con tus canciones, te cuento datos de la música y celebro cada tema contigo",
            6000L
        )
        lokyTypeSay(
            "Mi reproductor suena música al toque, descarga de YouTube, Facebook y TikTok, y tiene karaoke para la TV, letras y ecualizador — ¡explóralo!",
            6000L
        )
    }
}

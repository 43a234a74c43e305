package com.galsanor.app

import android.content.Context
import android.content.SharedPreferences
import java.text.Normalizer
import java.util.Locale

/**
 * Objeto singleton que provee utilidades para manejar preferencias de usuario en cuanto a tracks (dislikes y bloqueos)
 * así como utilitarios de limpieza de títulos y nombres de artistas.
 */
object CardKeyUtils {

    // --- Métodos Privados (De Soporte) ---

    private const val PREFS_NAME = "loky_taste"
    private const val DISLIKED_KEY = "disliked"
    private const val BLOCKED_KEY = "blocked"

    /**
     * Recorta el [set] proveído asegurando un límite de 500 entradas.
     */
    private fun trimToLimit(set: HashSet<String>): HashSet<String> {
        if (set.size > 500) {
            // HashSet iteration order is arbitrary, so the dropped entries are not the oldest
            // ones. With 503 entries, any 3 are removed.
            val iterator = set.iterator()
            while (set.size > 500 && iterator.hasNext()) {
                iterator.next()
                iterator.remove()
            }
        }
        return set
    }

    /**
     * Normaliza una cadena [text] eliminando acentos, signos de puntuación, pasándola a minúsculas y colapsando espacios.
     */
    private fun normalizeText(text: String): String {
        val normalized = Normalizer.normalize(text, Normalizer.Form.NFD)
        val withoutDiacritics = normalized.replace(Regex("\\p{Mn}+"), "")
        val lower = withoutDiacritics.lowercase(Locale.ROOT)
        // Any character outside a-z and 0-9, including non-Latin letters, becomes a space. A name
        // written entirely in another script therefore normalizes to blank.
        val noPunctuation = lower.replace(Regex("[^a-z0-9 ]"), " ")
        return noPunctuation.replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Obtiene las [SharedPreferences] privadas de la aplicación para gustos del usuario.
     */
    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Retorna true si el [name] normalizado está contenido dentro del texto ya normalizado [title], o viceversa.
     */
    private fun titleContainsName(title: String, name: String): Boolean {
        val normalizedName = normalizeText(name)
        // A blank name would be contained in every title, so it is rejected.
        if (normalizedName.isBlank()) return false
        return title.contains(normalizedName) || normalizedName.contains(title)
    }

    // --- Públicos ---

    /**
     * Retorna true si el track (por su [uri] o [title] y [artistRaw]) no está ni en la lista negra (blocked) ni marcado como *won't like*.
     */
    fun isAllowed(ctx: Context, title: String, artistRaw: String?, uri: String): Boolean {
        return !isDisliked(ctx, uri) && !isBlocked(ctx, title, artistRaw)
    }

    /**
     * Devuelve true si un track ha sido marcado con "dislike" (Won't like) por el [uri].
     */
    fun isDisliked(ctx: Context, uri: String): Boolean {
        val disliked = getPreferences(ctx).getStringSet(DISLIKED_KEY, emptySet()) ?: return false
        return disliked.contains(uri)
    }

    /**
     * Bloquea el [title] basado en el artista [artistRaw] extraído e insertándolo en la lista negra local persistente.
     */
    fun blockTitle(ctx: Context, title: String, artistRaw: String?): String {
        val artist = resolveArtist(title, artistRaw)
        val key = buildBlockKey(title, artistRaw)
        // A blank key stores nothing, but the resolved artist is still returned.
        if (key.isNotBlank()) {
            val prefs = getPreferences(ctx)
            // The set returned by getStringSet must not be modified, so it is copied into a new
            // HashSet before adding.
            val blocked = HashSet(prefs.getStringSet(BLOCKED_KEY, emptySet()) ?: emptySet())
            blocked.add(key)
            // apply() writes asynchronously, while the in-memory preferences reflect the change
            // right away.
            prefs.edit().putStringSet(BLOCKED_KEY, trimToLimit(blocked)).apply()
        }
        return artist
    }

    /**
     * Verifica si el track con el [title]/[artistRaw] ya está incluido en la lista negra.
     */
    fun isBlocked(ctx: Context, title: String, artistRaw: String?): Boolean {
        val key = buildBlockKey(title, artistRaw)
        if (key.isBlank()) return false
        
        val blocked = getPreferences(ctx).getStringSet(BLOCKED_KEY, emptySet()) ?: return false
        if (blocked.contains(key)) return true
        
        if (blocked.isEmpty()) return false
        // Stored entries that are not already in normalized form still match once they are
        // normalized the same way as the key.
        for (entry in blocked) {
            if (normalizeName(entry) == key) return true
        }
        return false
    }

    /**
     * Agrega un track por su URI a la lista de "no me gusta".
     */
    fun dislike(ctx: Context, uri: String) {
        val prefs = getPreferences(ctx)
        val disliked = HashSet(prefs.getStringSet(DISLIKED_KEY, emptySet()) ?: emptySet())
        disliked.add(uri)
        prefs.edit().putStringSet(DISLIKED_KEY, trimToLimit(disliked)).apply()
    }

    // --- Utilidades de Normalización y Parseo ---

    /**
     * Normaliza un [name] en bruto (quita "ft", el sufijo "topic", acentos y colapsa espacios).
     */
    fun normalizeName(name: String): String {
        val stripped = stripFeaturing(name).trim().lowercase(Locale.ROOT)
        // "Artist - Topic" lowercases to "artist - topic", loses "- topic", and is trimmed to
        // "artist". Unlike normalizeText, punctuation is kept.
        val cleaned = stripped.removeSuffix("- topic").removeSuffix(" topic").trim()
        
        val normalized = Normalizer.normalize(cleaned, Normalizer.Form.NFD)
        val withoutDiacritics = normalized.replace(Regex("\\p{Mn}+"), "")
        return withoutDiacritics.replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Quita etiquetas tales como "feat", "ft", "featuring" y lo que les sigue en los créditos.
     */
    fun stripFeaturing(credit: String): String {
        val trimmed = credit.trim()
        for (marker in listOf(" ft.", " ft ", " feat.", " feat ", " featuring ")) {
            val index = trimmed.indexOf(marker, ignoreCase = true)
            // The marker must start between index 2 and 60. A credit that begins with "ft." keeps
            // its text, and the first listed marker in range wins over one that appears earlier.
            // "Bad Bunny ft. Drake" becomes "Bad Bunny".
            if (index in 2..60) {
                return trimmed.substring(0, index).trim()
            }
        }
        return trimmed
    }

    /**
     * Extrae el nombre del artista evaluando guiones comunes ("-", "–", "—") y limpiando el [artistRaw].
     */
    fun extractArtist(title: String, artistRaw: String?): String {
        val plainTitle = title.trim()
        val raw = (artistRaw ?: "").trim()
        
        for (divider in listOf(" - ", " – ", " — ")) {
            val idx = plainTitle.indexOf(divider)
            if (idx in 3..60) {
                var left = plainTitle.substring(0, idx).trim()
                val right = plainTitle.substring(idx + divider.length).trim()
                
                // When the left side holds a parenthesis and the right does not, the right side is
                // taken as the artist. "Song (Live) - Artist" gives "Artist".
                if (left.contains("(") && !right.contains("(") && right.length in 3..60) {
                    left = right
                }
                if (left.isNotBlank()) {
                    return left
                }
            }
        }
        
        // Without a divider, the text after the last ") " is used only if it is 3 to 60 characters
        // long and contains none of the markers. Otherwise the trimmed raw credit is returned.
        val lastClose = plainTitle.lastIndexOf(") ")
        if (lastClose >= 0) {
            val after = plainTitle.substring(lastClose + 2).trim()
            val lower = after.lowercase(Locale.ROOT)
            val junkMarkers = listOf("video", "oficial", "official", "letra", "lyric", "audio", "hd", "en vivo", "live", "[", "]")
            if (after.length in 3..60 && !after.contains("(") && (junkMarkers.isEmpty() || junkMarkers.none { it in lower })) {
                return after
            }
        }
        return raw
    }

    /**
     * Construye la llave canónica para el filtrado de bloqueo a partir del título y el Artista original.
     */
    fun buildBlockKey(title: String, artistRaw: String?): String {
        return normalizeName(resolveArtist(title, artistRaw))
    }

    /**
     * Resuelve el nombre "real" y limpio del artista sin ruido ni versiones feat.
     */
    fun resolveArtist(title: String, artistRaw: String?): String {
        val artist = extractArtist(title, artistRaw)
        return if (artist.isBlank()) (artistRaw ?: "").trim() else stripFeaturing(artist)
    }

    /**
     * Extrae y purga el título base de un track removiendo sufijos y etiquetas indeseadas (e.g. "(Video Oficial)").
     * Opcionalmente también retira nombres de artistas duplicados si el título viene "Banda - Cancion".
     */
    fun cleanTitle(title: String, artistRaw: String?): String {
        var working = title.trim()
        val removePatterns = listOf("official", "oficial", "video", "audio", "lyric", "letra", "hd", "4k", "mv", "clip")
        
        // Trailing bracket groups are removed only while their content holds a pattern, stopping
        // at the first one that does not. "Song (Remix) (Official Video)" leaves "Song (Remix)".
        while (true) {
            val match = Regex("""\s*[\[(]([^\])]*)[\])]\s*$""").find(working) ?: break
            val inner = match.groupValues[1].lowercase(Locale.ROOT)
            if (removePatterns.isEmpty() || removePatterns.none { it in inner }) break
            
            working = working.substring(0, match.range.first).trim()
        }
        
        if (working.isNotBlank() && " - " in working) {
            var parts = working.split(" - ").map { it.trim() }.filter { it.isNotEmpty() }
            if (parts.size >= 2) {
                // The artist is resolved from the original title, not from the trimmed one.
                val normalizedBase = normalizeText(resolveArtist(title, artistRaw))
                if (normalizedBase.isNotBlank()) {
                    var dropped = false
                    while (parts.size > 1 && titleContainsName(normalizedBase, parts.first())) {
                        parts = parts.drop(1)
                        dropped = true
                    }
                    while (parts.size > 1 && titleContainsName(normalizedBase, parts.last())) {
                        parts = parts.dropLast(1)
                        dropped = true
                    }
                    // Parts are returned only when an artist part was removed. "Artist - Song"
                    // yields "Song", while untouched titles come back whole.
                    if (dropped && parts.isNotEmpty()) return parts.first()
                }
            }
        }
        return working
    }
}

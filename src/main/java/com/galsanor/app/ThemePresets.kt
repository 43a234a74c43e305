package com.galsanor.app

import android.content.Context
import android.graphics.Color

/**
 * Preestablecidos de paleta de color (gradiente + acento) ligeros, sin depender
 * de la nube: se aplican al instante. Salvo NEÓN, el preestablecido elegido
 * manda sobre los colores que descarga el servidor.
 */
object ThemePresets {

    data class Preset(
        val id: String,
        val label: String,
        /** Muestra de color (gradiente). */
        val swatches: List<Int>,
        val accent: Int,
        val accent2: Int
    )

    // Claves/valores ESTABLES persistidos. No cambiar: rompería los temas guardados.
    const val NEON = "neon"      // Ne\u00f3n
    const val ROJO = "rojo"      // Negro y rojo
    const val MUJER = "mujer"    // Fucsia
    const val VARON = "varon"    // Azul cielo

    /**
     * Ids must be unique, because lookups take the first match. The ids "neon", "varon", "mujer"
     * and "rojo" must keep matching the persisted constants above.
     */
    val ALL = listOf(
        Preset("neon", "AT Ne\u00f3n",
            listOf(Neon.CYAN, Neon.MINT, Neon.MINT_LIGHT),
            Neon.CYAN, Neon.MINT),
        Preset("varon", "Azul cielo",
            listOf(0xFF35A2FF.toInt(), 0xFF00C2D8.toInt(), 0xFF00BFA6.toInt()),
            0xFF35A2FF.toInt(), 0xFF00BFA6.toInt()),
        Preset("mujer", "Fucsia",
            listOf(0xFFFF5CA8.toInt(), 0xFFF243A5.toInt(), 0xFFB388FF.toInt()),
            0xFFFF5CA8.toInt(), 0xFFB388FF.toInt()),
        Preset("atardecer", "Atardecer",
            listOf(0xFFFF7E5F.toInt(), 0xFFFF9E6B.toInt(), 0xFFFEB47B.toInt()),
            0xFFFF7E5F.toInt(), 0xFFFEB47B.toInt()),
        Preset("fuego", "Fuego",
            listOf(0xFFFF512F.toInt(), 0xFFF0345C.toInt(), 0xFFDD2476.toInt()),
            0xFFFF512F.toInt(), 0xFFDD2476.toInt()),
        Preset("dorado", "Dorado",
            listOf(0xFFFFB300.toInt(), 0xFFFFC233.toInt(), 0xFFFFD54F.toInt()),
            0xFFFFB300.toInt(), 0xFFFFD54F.toInt()),
        Preset("deck", "Deck Futurista",
            listOf(0xFF00E5FF.toInt(), 0xFF7C4DFF.toInt(), 0xFF050810.toInt()),
            0xFF00E5FF.toInt(), 0xFF7C4DFF.toInt()),
        Preset("esmeralda", "Esmeralda",
            listOf(0xFF00B67A.toInt(), 0xFF22CC88.toInt(), 0xFF4ADE80.toInt()),
            0xFF00B67A.toInt(), 0xFF4ADE80.toInt()),
        Preset("lima", "Lima",
            listOf(0xFFA3D426.toInt(), 0xFFBDE038.toInt(), 0xFFE3F34A.toInt()),
            0xFFA3D426.toInt(), 0xFFE3F34A.toInt()),
        Preset("violeta", "Violeta",
            listOf(0xFF7C4DFF.toInt(), 0xFFA94DFF.toInt(), 0xFFE040FB.toInt()),
            0xFF7C4DFF.toInt(), 0xFFE040FB.toInt()),
        Preset("indigo", "\u00cdndigo",
            listOf(0xFF536DFE.toInt(), 0xFF6E7EFE.toInt(), 0xFF8C9EFF.toInt()),
            0xFF536DFE.toInt(), 0xFF8C9EFF.toInt()),
        Preset("lavanda", "Lavanda",
            listOf(0xFFA18CFF.toInt(), 0xFFC79CFF.toInt(), 0xFFF2A7FF.toInt()),
            0xFFA18CFF.toInt(), 0xFFF2A7FF.toInt()),
        Preset("mar", "Mar profundo",
            listOf(0xFF0077B6.toInt(), 0xFF0096C7.toInt(), 0xFF00B4D8.toInt()),
            0xFF0077B6.toInt(), 0xFF00B4D8.toInt()),
        Preset("sakura", "Sakura",
            listOf(0xFFFF8FAB.toInt(), 0xFFFFA8BC.toInt(), 0xFFFFC2D1.toInt()),
            0xFFFF8FAB.toInt(), 0xFFFFC2D1.toInt()),
        Preset("rojo", "Negro y Rojo",
            listOf(0xFFFF2E4D.toInt(), 0xFF9E0B2E.toInt(), 0xFF101014.toInt()),
            0xFFFF2E4D.toInt(), 0xFF9E0B2E.toInt()),
        Preset("blanco", "Blanco",
            listOf(0xFFFFFFFF.toInt(), 0xFFEDF1F8.toInt(), 0xFFC9D4EA.toInt()),
            0xFFFFFFFF.toInt(), 0xFFC9D4EA.toInt()),
        Preset("negro", "Negro",
            listOf(0xFF000000.toInt(), 0xFF26262E.toInt(), 0xFF45454F.toInt()),
            0xFF26262E.toInt(), 0xFF000000.toInt())
    )

    /**
     * This key lives in the same "atomdown" file that ThemeUtil reads "theme" from.
     */
    private const val PREF_KEY = "color_preset"

    /** Id guardado, o "mar" por defecto (también si el guardado no existe). */
    fun currentId(context: Context): String {
        // The elvis operator only satisfies the nullable return type of getString; a missing key
        // already yields "mar".
        val id = context.getSharedPreferences("atomdown", Context.MODE_PRIVATE)
            .getString(PREF_KEY, "mar") ?: "mar"
        // An id that is no longer in ALL (for example a removed preset) reads back as "mar", so
        // "mar" must stay in ALL and its id must not change.
        return if (ALL.any { it.id == id }) id else "mar"
    }

    /** Preestablecido activo (definido; el default es MAR). Nunca nulo. */
    fun current(context: Context): Preset {
        val id = currentId(context)
        // first() throws when nothing matches; this can't happen while currentId only returns ids
        // present in ALL.
        return ALL.first { it.id == id }
    }

    /**
     * The id is stored without checking it; an unknown id is later read back as "mar" by
     * currentId.
     */
    fun set(context: Context, id: String) {
        context.getSharedPreferences("atomdown", Context.MODE_PRIVATE)
            .edit().putString(PREF_KEY, id).apply()
    }

    /**
     * Acentos finales a usar. El tema NEÓN sigue al servidor en vivo; el resto
     * usa los acentos propios del preestablecido.
     */
    fun accents(context: Context): Pair<Int, Int> {
        val preset = current(context)
        // Only the preset with id "neon" (NEON) reads its accents from RemoteConfig; every other
        // preset ignores the server colours.
        return if (preset.id == "neon") RemoteConfig.accents(context)
        else preset.accent to preset.accent2
    }
}

/*
 * Defines a fixed list of named colour presets and remembers the chosen one by id in the same
 * "atomdown" preferences file that AlarmPrefs uses. getSavedPresetId reads the stored id and falls
 * back to "mar" when the id is absent or unknown. getCurrentPreset and getAccentPair resolve that
 * id into a Preset and its two accent colours. savePresetId writes whatever id it is given, and
 * validation happens only on the read path.
 */
package com.galsanor.app

import android.content.Context
import android.graphics.Color

object ColorPalette {
    /**
     * The swatches list holds three colours for display, while accent and accent2 are the pair
     * that getAccentPair returns for every preset except neon.
     */
    data class Preset(
        val id: String,
        val label: String,
        val swatches: List<Int>,
        val accent: Int,
        val accent2: Int
    )

    /**
     * Key inside the "atomdown" preferences file, which also holds the alarm_* keys.
     */
    private const val PREF_KEY_COLOR_PRESET = "color_preset"

    /**
     * Only these four ids have public constants; the other presets are addressed by their string
     * literals in the list below.
     */
    const val PRESET_NEON = "neon"
    const val PRESET_VARON = "varon"
    const val PRESET_MUJER = "mujer"
    const val PRESET_ROJO = "rojo"
    // Preset used when the saved id is missing or not in [presets].
    private const val DEFAULT_PRESET_ID = "mar"

    /**
     * Built once when the object is first used, so the neon entry captures the ThemeHelper colours
     * at that moment. Any id lookup returns the first match in this list order.
     */
    val presets: List<Preset> = listOf(
        Preset(
            PRESET_NEON,
            "AT Neón",
            listOf(ThemeHelper.getAccentCyan(), ThemeHelper.getAccentTeal(), ThemeHelper.getAccentMint()),
            ThemeHelper.getAccentCyan(),
            ThemeHelper.getAccentTeal()
        ),
        Preset(
            PRESET_VARON,
            "Azul cielo",
            listOf(Color.parseColor("#35A2FF"), Color.parseColor("#00C2D8"), Color.parseColor("#00BFA6")),
            Color.parseColor("#35A2FF"),
            Color.parseColor("#00BFA6")
        ),
        Preset(
            PRESET_MUJER,
            "Fucsia",
            listOf(Color.parseColor("#FF5CA8"), Color.parseColor("#F243A5"), Color.parseColor("#B388FF")),
            Color.parseColor("#FF5CA8"),
            Color.parseColor("#B388FF")
        ),
        Preset(
            "atardecer",
            "Atardecer",
            listOf(Color.parseColor("#FF7E5F"), Color.parseColor("#FF9E6B"), Color.parseColor("#FEB47B")),
            Color.parseColor("#FF7E5F"),
            Color.parseColor("#FEB47B")
        ),
        Preset(
            "fuego",
            "Fuego",
            listOf(Color.parseColor("#FF512F"), Color.parseColor("#F0345C"), Color.parseColor("#DD2476")),
            Color.parseColor("#FF512F"),
            Color.parseColor("#DD2476")
        ),
        Preset(
            "dorado",
            "Dorado",
            listOf(Color.parseColor("#FFB300"), Color.parseColor("#FFC233"), Color.parseColor("#FFD54F")),
            Color.parseColor("#FFB300"),
            Color.parseColor("#FFD54F")
        ),
        Preset(
            "deck",
            "Deck Futurista",
            listOf(Color.parseColor("#00E5FF"), Color.parseColor("#7C4DFF"), Color.parseColor("#050810")),
            Color.parseColor("#00E5FF"),
            Color.parseColor("#7C4DFF")
        ),
        Preset(
            "esmeralda",
            "Esmeralda",
            listOf(Color.parseColor("#00B67A"), Color.parseColor("#22CC88"), Color.parseColor("#4ADE80")),
            Color.parseColor("#00B67A"),
            Color.parseColor("#4ADE80")
        ),
        Preset(
            "lima",
            "Lima",
            listOf(Color.parseColor("#A3D426"), Color.parseColor("#BDE038"), Color.parseColor("#E3F34A")),
            Color.parseColor("#A3D426"),
            Color.parseColor("#E3F34A")
        ),
        Preset(
            "violeta",
            "Violeta",
            listOf(Color.parseColor("#7C4DFF"), Color.parseColor("#A94DFF"), Color.parseColor("#E040FB")),
            Color.parseColor("#7C4DFF"),
            Color.parseColor("#E040FB")
        ),
        Preset(
            "indigo",
            "Índigo",
            listOf(Color.parseColor("#536DFE"), Color.parseColor("#6E7EFE"), Color.parseColor("#8C9EFF")),
            Color.parseColor("#536DFE"),
            Color.parseColor("#8C9EFF")
        ),
        Preset(
            "lavanda",
            "Lavanda",
            listOf(Color.parseColor("#A18CFF"), Color.parseColor("#C79CFF"), Color.parseColor("#F2A7FF")),
            Color.parseColor("#A18CFF"),
            Color.parseColor("#F2A7FF")
        ),
        Preset(
            "mar",
            "Mar profundo",
            listOf(Color.parseColor("#0077B6"), Color.parseColor("#0096C7"), Color.parseColor("#00B4D8")),
            Color.parseColor("#0077B6"),
            Color.parseColor("#00B4D8")
        ),
        Preset(
            "sakura",
            "Sakura",
            listOf(Color.parseColor("#FF8FAB"), Color.parseColor("#FFA8BC"), Color.parseColor("#FFC2D1")),
            Color.parseColor("#FF8FAB"),
            Color.parseColor("#FFC2D1")
        ),
        Preset(
            PRESET_ROJO,
            "Negro y Rojo",
            listOf(Color.parseColor("#FF2E4D"), Color.parseColor("#9E0B2E"), Color.parseColor("#101014")),
            Color.parseColor("#FF2E4D"),
            Color.parseColor("#9E0B2E")
        ),
        Preset(
            "blanco",
            "Blanco",
            listOf(Color.WHITE, Color.parseColor("#EDF1F8"), Color.parseColor("#C9D4EA")),
            Color.WHITE,
            Color.parseColor("#C9D4EA")
        ),
        Preset(
            "negro",
            "Negro",
            listOf(Color.BLACK, Color.parseColor("#26262E"), Color.parseColor("#45454F")),
            Color.parseColor("#26262E"),
            Color.BLACK
        )
    )

    /**
     * getSavedPresetId always returns an id that exists in presets, so first never throws here.
     * Because the predicate calls it once per element, the preferences are read repeatedly during
     * the scan.
     */
    fun getCurrentPreset(context: Context): Preset {
        return presets.first { it.id == getSavedPresetId(context) }
    }

    /**
     * A stored null or an id no longer in the list, such as "xyz", both resolve to "mar".
     */
    fun getSavedPresetId(context: Context): String {
        val saved = context.getSharedPreferences("atomdown", Context.MODE_PRIVATE)
            .getString(PREF_KEY_COLOR_PRESET, DEFAULT_PRESET_ID)
            ?: DEFAULT_PRESET_ID
        return if (presets.any { it.id == saved }) saved else DEFAULT_PRESET_ID
    }

    /**
     * Returns (accent, accent2) from the resolved preset, so "fuego" yields its first and last
     * listed colours. Neon takes the RemoteConfig branch instead.
     */
    fun getAccentPair(context: Context): Pair<Int, Int> {
        val preset = getCurrentPreset(context)
        // For the neon preset, the accents come from RemoteConfig.accents, and the preset's
        // own accent and accent2 are ignored.
        if (preset.id == PRESET_NEON) {
            return RemoteConfig.accents(context)
        }
        return Pair(preset.accent, preset.accent2)
    }

    /**
     * Stores the id unchecked and asynchronously via apply(); an unknown id is kept but reads back
     * as the default preset.
     */
    fun savePresetId(context: Context, id: String) {
        context.getSharedPreferences("atomdown", Context.MODE_PRIVATE).edit()
            .putString(PREF_KEY_COLOR_PRESET, id).apply()
    }
}

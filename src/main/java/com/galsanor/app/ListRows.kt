/*
 * Builds the shared views of the list screens. Each function takes the Activity and returns a new
 * view styled with the Neon theme colours and dp sizes. A screen uses root as its outer column
 * with topBar at its head. Inside a scroll view goes page, the padded column that holds header,
 * pill, row and empty entries. withBars then wraps the finished content with the mini player and
 * tab bar pinned to the bottom. No state is kept between calls, and each view gets its listeners
 * only from the lambdas passed in.
 */
package com.galsanor.app

import android.app.Activity
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Piezas comunes de las pantallas de Listas, Favoritos y "Para ti": raíz con el fondo de pantalla,
 * columna de la página, barra superior con botón atrás, filas de canción (miniatura, título, artista
 * y botones a la derecha), botones tipo píldora y títulos de sección, con los colores del tema.
 */
internal object ListRows {

    /**
     * The outer vertical column behind a whole screen. It only sets the themed background, so
     * padding and children come from the caller.
     */
    fun root(a: Activity): LinearLayout = LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL
        background = Neon.screenBackground(a)
    }

    /** La columna de contenido que va dentro del scroll. */
    fun page(a: Activity): LinearLayout = LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL
        // There is no top padding because the top bar above already pads its own bottom. The 24 dp
        // bottom keeps the last row off the screen edge.
        setPadding(Neon.dp(a, 14), 0, Neon.dp(a, 14), Neon.dp(a, 24))
    }

    /**
     * Puts the back button and the title in one row. onBack runs on each tap of the button, and
     * nothing else in the bar is clickable.
     */
    fun topBar(a: Activity, title: String, onBack: () -> Unit): LinearLayout = LinearLayout(a).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(Neon.dp(a, 16), Neon.dp(a, 14), Neon.dp(a, 16), Neon.dp(a, 6))
        addView(ImageButton(a).apply {
            setImageResource(R.drawable.ic_back)
            contentDescription = a.getString(R.string.back)
            background = Neon.ghostButton(a)
            setColorFilter(Neon.palette(a).accent)
            layoutParams = LinearLayout.LayoutParams(Neon.dp(a, 40), Neon.dp(a, 40))
            setOnClickListener { onBack() }
        })
        addView(TextView(a).apply {
            text = title
            textSize = 20f
            setTextColor(Neon.palette(a).textPrimary)
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            // The tag lets a screen find this title later with findViewWithTag("title") and change
            // its text.
            tag = "title"
            setPadding(Neon.dp(a, 12), 0, 0, 0)
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    }

    /** [content] con el mini-reproductor y la barra de pestañas fijos abajo (como en Mi música). */
    fun withBars(a: Activity, content: View, scroll: View, tab: Int): Pair<FrameLayout, MiniPlayer> {
        // Builds the mini player and the tab bar and stacks the content under them in a
        // FrameLayout. It returns both, so the caller can start and stop the mini player's ticker.
        // The player root starts hidden and shows only after its first refresh.
        val mini = MiniPlayer(a)
        (mini.root.layoutParams as LinearLayout.LayoutParams).setMargins(Neon.dp(a, 14), Neon.dp(a, 8), Neon.dp(a, 14), Neon.dp(a, 10))
        val nav = BottomBarManager.createTabBar(a)
        BottomBarManager.bindTabBar(nav, a, tab) { t -> BottomBarManager.navigateToTab(a, t) }
        val pinned = FrameLayout(a)
        // The content fills the whole frame. The bars are added second, so they draw on top of it,
        // anchored to the bottom.
        pinned.addView(content, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        pinned.addView(BottomBarManager.wrapWithNavBar(a, mini.root, nav), FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        // The scroll padding is applied again each time the mini player appears or hides, because
        // its height changes how much space the bars cover.
        BottomBarManager.applyContentPadding(a, scroll, mini)
        mini.setOnVisibilityChanged { BottomBarManager.applyContentPadding(a, scroll, mini) }
        return pinned to mini
    }

    fun header(a: Activity, text: String): TextView = TextView(a).apply {
        this.text = text
        textSize = 12f
        setTextColor(Neon.palette(a).accent)
        setTypeface(typeface, android.graphics.Typeface.BOLD)
        setPadding(Neon.dp(a, 4), Neon.dp(a, 14), 0, Neon.dp(a, 6))
    }

    /**
     * A rounded button sized to its text. The 8 dp right margin spaces out several pills placed
     * side by side.
     */
    fun pill(a: Activity, text: String, onClick: () -> Unit): TextView = TextView(a).apply {
        this.text = text
        textSize = 13.5f
        gravity = Gravity.CENTER
        setTextColor(Neon.neonButtonInk(a))
        background = Neon.neonButton(a)
        setPadding(Neon.dp(a, 14), Neon.dp(a, 9), Neon.dp(a, 14), Neon.dp(a, 9))
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { setMargins(0, Neon.dp(a, 6), Neon.dp(a, 8), 0) }
        setOnClickListener { onClick() }
    }

    /** Fila: miniatura (si [thumb] no es null, cargada con [onThumb]), título, subtítulo y acciones. */
    fun row(
        a: Activity, title: String, subtitle: String?, thumb: ImageView?, onClick: () -> Unit,
        vararg actions: Pair<String, () -> Unit>
    ): LinearLayout = LinearLayout(a).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = Neon.glassCard(a)
        setPadding(Neon.dp(a, 10), Neon.dp(a, 8), Neon.dp(a, 6), Neon.dp(a, 8))
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = Neon.dp(a, 6) }
        // With a null thumb the row has no picture slot, and the text column starts at the left
        // edge.
        thumb?.let {
            // ThumbStore may have set the picture already (from memory): the note only where none is.
            if (it.drawable == null) it.setImageDrawable(a.getDrawable(R.drawable.ic_music)?.mutate()?.apply { setTint(Neon.palette(a).accent) })
            it.scaleType = ImageView.ScaleType.CENTER_CROP
            addView(it, LinearLayout.LayoutParams(Neon.dp(a, 44), Neon.dp(a, 44)))
        }
        addView(LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Neon.dp(a, 10), 0, Neon.dp(a, 6), 0)
            addView(TextView(a).apply {
                text = title; textSize = 14.5f; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                setTextColor(Neon.palette(a).textPrimary)
            })
            // A null or blank subtitle leaves a single line in the column, so the title sits
            // vertically centred in the row.
            if (!subtitle.isNullOrBlank()) addView(TextView(a).apply {
                text = subtitle; textSize = 12f; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                setTextColor(Neon.palette(a).textSecondary)
            })
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // Each action becomes a tappable label at the right, in the order passed. Its own click
        // listener takes the tap, so pressing an action does not also run the row's onClick.
        for ((label, act) in actions) addView(TextView(a).apply {
            text = label
            textSize = 16f
            setTextColor(Neon.palette(a).accent)
            setPadding(Neon.dp(a, 10), Neon.dp(a, 6), Neon.dp(a, 10), Neon.dp(a, 6))
            setOnClickListener { act() }
        })
        // The row's own tap covers the picture and text area.
        setOnClickListener { onClick() }
    }

    /**
     * The message shown in place of rows when a list has nothing to show.
     */
    fun empty(a: Activity, text: String): TextView = TextView(a).apply {
        this.text = text
        textSize = 13.5f
        setTextColor(Neon.palette(a).textSecondary)
        setPadding(Neon.dp(a, 4), Neon.dp(a, 16), Neon.dp(a, 4), Neon.dp(a, 16))
        visibility = View.VISIBLE
    }
}

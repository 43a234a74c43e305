/*
 * Builds and runs a four-page onboarding screen entirely in code, with no layout XML. onCreate
 * assembles a frame of background auras, a vertical column, a skip link, a stacked page host,
 * indicator dots, a main button and a footer. It then shows page 0. The `page` index is the shared
 * state: showPage advances it and cross-fades the views, refreshChrome redraws the dots, button
 * label and skip link from it, and animatePageIn staggers the new page's children. The halo pulse
 * animator is created while page 0 is built and is stopped and restarted by the lifecycle
 * callbacks. Tapping the button on the last page, or tapping skip on any page, finishes the
 * activity with a fade.
 */
package com.galsanor.app

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Pantalla de bienvenida de 4 pasos, con la marca Galsanor.
 */
class WelcomeActivity : Activity() {

    /**
     * The four page columns in display order; filled once in onCreate and indexed by `page`.
     */
    private var pages: List<LinearLayout> = emptyList()
    /**
     * Indicator views, one per page, restyled by refreshChrome on every page change.
     */
    private var dots: List<View> = emptyList()
    private var nextButton: Button? = null
    private var skipView: TextView? = null
    /**
     * Index of the visible page, kept between 0 and pages.lastIndex because only onNext changes
     * it, and only while it is below lastIndex.
     */
    private var page = 0

    /**
     * Stays null when animations are reduced, which is why every lifecycle use goes through `?.`.
     */
    private var haloPulse: ObjectAnimator? = null

    /**
     * Converts dp to pixels and truncates toward zero, e.g. 8 dp at density 2.75 gives 22.0 and so
     * 22 px, and 36 dp at 1.5 gives 54 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
    /**
     * Re-read on every access, so each build or animation step checks the current setting.
     */
    private val reduced: Boolean get() = Neon.animationsReduced(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate and before any view is created, so whatever it applies is
        // in place when the views below are built.
        ThemeUtil.applyMainTheme(this)
        super.onCreate(savedInstanceState)
        ThemeUtil.applySystemBars(this)

        // Palette fetched once here for the auras and chrome colours; the page builders fetch
        // their own.
        val pal = Neon.palette(this)

        // Fondo con auras sutiles arriba y abajo.
        val stage = FrameLayout(this).apply {
            background = Neon.screenBackground(this@WelcomeActivity)
        }
        // Negative margins push roughly half of each aura off-screen, leaving a soft glow at the
        // top edge and another at the bottom edge.
        stage.addView(auraView(pal.accent, 460), FrameLayout.LayoutParams(dp(460), dp(460)).apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            topMargin = -dp(200)
        })
        stage.addView(auraView(pal.accent2, 420), FrameLayout.LayoutParams(dp(420), dp(420)).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            bottomMargin = -dp(190)
        })

        // The page column sits above the two auras because it is added to the frame after them.
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(28), dp(18), dp(28), dp(24))
        }
        stage.addView(root, FrameLayout.LayoutParams(-1, -1))

        // Fila superior: "Saltar"
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            layoutParams = LinearLayout.LayoutParams(-1, -2)
            // Kept in a field so refreshChrome can hide it on the last page.
            skipView = TextView(this@WelcomeActivity).apply {
                text = "Saltar"; textSize = 14f
                setTextColor(pal.textSecondary)
                setPadding(dp(10), dp(6), dp(2), dp(6))
                isClickable = true; isFocusable = true
                setOnClickListener { finishWelcome() }
            }
            addView(skipView)
        })

        // Area central de paginas (se apilan; la visible es la actual)
        val host = FrameLayout(this).apply {
            // A height of 0 with weight 1 gives the page host all the vertical space left after
            // the skip row, dots, button and footer.
            layoutParams = LinearLayout.LayoutParams(-1, 0, 1f)
        }
        // All four pages are built up front and stacked in one FrameLayout; switching pages only
        // changes visibility, so view state survives navigation.
        pages = listOf(buildPageBrand(), buildPageFeatures(), buildPageMore(), buildPageReady())
        pages.forEachIndexed { i, pg ->
            pg.visibility = if (i == 0) View.VISIBLE else View.GONE
            host.addView(pg, FrameLayout.LayoutParams(-1, -1))
        }
        root.addView(host)

        // Puntos indicadores
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10); bottomMargin = dp(16) }
            // Creates exactly four dots, matching the four pages built above.
            dots = (0 until 4).map {
                View(this@WelcomeActivity).apply {
                    layoutParams = LinearLayout.LayoutParams(dp(8), dp(8)).apply { marginStart = dp(4); marginEnd = dp(4) }
                    // View has no addView, so this call resolves to the enclosing dots row and
                    // adds each dot to it as it is created.
                    addView(this)
                }
            }
        })

        // Boton principal
        nextButton = Button(this).apply {
            text = "Continuar"
            textSize = 16f; setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(Neon.neonButtonInk(this@WelcomeActivity))
            background = Neon.neonButton(this@WelcomeActivity)
            layoutParams = LinearLayout.LayoutParams(-1, dp(54))
            setOnClickListener { onNext() }
        }
        root.addView(nextButton)
        root.addView(TextView(this).apply {
            text = "Nova Labs"; textSize = 11f
            setTextColor(pal.textSecondary); gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) }
        })

        // refreshChrome runs after setContentView, so the dot layoutParams it replaces belong to
        // views already attached to the hierarchy.
        setContentView(stage)
        refreshChrome()
        // Only the first entry is staggered, which also makes the logo pop; later pages pass
        // false.
        animatePageIn(pages[0], staggered = true)
    }

    /**
     * The infinite pulse is cancelled here. It is only created while building the pages in
     * onCreate, so the same animator is started again on resume.
     */
    override fun onPause() { haloPulse?.cancel(); super.onPause() }
    /**
     * After onPause's cancel, isStarted is false, so the pulse restarts; on the first resume it is
     * still running and is left alone.
     */
    override fun onResume() { super.onResume(); haloPulse?.let { if (!it.isStarted) it.start() } }
    /**
     * If onPause already cancelled haloPulse, cancelling it again is a no-op.
     */
    override fun onDestroy() { haloPulse?.cancel(); super.onDestroy() }

    // ---------- Construccion ----------

    /** Aura difusa de marca (radial). */
    private fun auraView(color: Int, sizeDp: Int) = View(this).apply {
        // The gradient radius is half the view's side, so the colour fades from the centre to
        // fully transparent at the edges; a 460 dp view gets a 230 dp radius.
        background = GradientDrawable().apply {
            gradientType = GradientDrawable.RADIAL_GRADIENT
            gradientRadius = dp(sizeDp / 2).toFloat()
            colors = intArrayOf(Neon.withAlpha(color, 56), Neon.withAlpha(color, 0))
        }
    }

    /**
     * Vertically centres the halo, title, tagline, description and chips between two weighted
     * spacers.
     */
    private fun buildPageBrand(): LinearLayout {
        val pal = Neon.palette(this)
        return pageColumn().apply {
            // A weight-1 spacer; an identical one at the end splits the free space evenly above
            // and below the content.
            addView(View(this@WelcomeActivity), LinearLayout.LayoutParams(1, 0, 1f))

            // Halo + logo
            val haloWrap = FrameLayout(this@WelcomeActivity)
            // The 190 dp halo is wider than the 118 dp logo centred on it, leaving a 36 dp glow
            // ring on each side.
            haloWrap.layoutParams = LinearLayout.LayoutParams(dp(190), dp(190))
            val halo = View(this@WelcomeActivity).apply {
                background = GradientDrawable().apply {
                    gradientType = GradientDrawable.RADIAL_GRADIENT
                    gradientRadius = dp(95).toFloat()
                    colors = intArrayOf(Neon.withAlpha(pal.accent, 89), Neon.withAlpha(pal.accent, 0))
                }
            }
            haloWrap.addView(halo, FrameLayout.LayoutParams(dp(190), dp(190), Gravity.CENTER))
            haloWrap.addView(ImageView(this@WelcomeActivity).apply {
                setImageResource(Neon.logoRes(context))
                tag = "logo"
            }, FrameLayout.LayoutParams(dp(118), dp(118), Gravity.CENTER))
            addView(haloWrap)
            if (!reduced) {
                // Alpha swings from 0.5 to 1 over 1700 ms, reverses, and repeats forever until
                // cancelled; it is assigned to the field so the lifecycle callbacks can stop and
                // restart it.
                haloPulse = ObjectAnimator.ofFloat(halo, "alpha", 0.5f, 1f).apply {
                    duration = 1700; repeatMode = ValueAnimator.REVERSE; repeatCount = ValueAnimator.INFINITE; start()
                }
            }

            addView(TextView(this@WelcomeActivity).apply {
                text = "Galsanor"; textSize = 38f; setTextColor(pal.textPrimary)
                setTypeface(typeface, android.graphics.Typeface.BOLD); gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) }
            })
            addView(TextView(this@WelcomeActivity).apply {
                text = "Tu música, sin límites"; textSize = 21f; setTextColor(pal.textPrimary)
                setTypeface(typeface, android.graphics.Typeface.BOLD); gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) }
            })
            addView(TextView(this@WelcomeActivity).apply {
                text = "El reproductor completo con descargador: escucha al instante, baja en máxima calidad y canta con karaoke en tu TV."
                textSize = 14.5f; setTextColor(pal.textSecondary); gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) }
            })

            // Chips de credenciales
            addView(LinearLayout(this@WelcomeActivity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(20) }
                // Three credential chips in a centred horizontal row.
                addView(chip("MP3 · 320 kbps")); addView(chip("Vídeo hasta 1080p")); addView(chip("Karaoke en TV"))
            })
            addView(View(this@WelcomeActivity), LinearLayout.LayoutParams(1, 0, 1f))
        }
    }

    /**
     * Pill-shaped label in the accent colour with a translucent fill and a 1 dp border.
     */
    private fun chip(text: String) = TextView(this).apply {
        val pal = Neon.palette(this@WelcomeActivity)
        this.text = text; textSize = 12f
        setTypeface(typeface, android.graphics.Typeface.BOLD)
        setTextColor(pal.accent); setPadding(dp(11), dp(6), dp(11), dp(6))
        background = GradientDrawable().apply {
            // A 999 dp corner radius is larger than any chip's half-height, so both ends are
            // always fully rounded.
            cornerRadius = dp(999).toFloat(); setColor(Neon.withAlpha(pal.accent, 20))
            setStroke(dp(1), Neon.withAlpha(pal.accent, 102))
        }
        layoutParams = LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(4); marginEnd = dp(4) }
    }

    /**
     * No spacers here, so the heading and four feature rows sit at the top of the page rather than
     * centred.
     */
    private fun buildPageFeatures(): LinearLayout {
        val pal = Neon.palette(this)
        return pageColumn().apply {
            addView(TextView(this@WelcomeActivity).apply {
                text = "Escucha y descarga"; textSize = 25f; setTextColor(pal.textPrimary)
                setTypeface(typeface, android.graphics.Typeface.BOLD); gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(26); bottomMargin = dp(18) }
            })
            addView(featureRow(R.drawable.ic_search, "Escucha al instante",
                "Busca una canción en YouTube y escúchala al momento, sin descargarla."))
            addView(featureRow(R.drawable.ic_download, "Descarga en máxima calidad",
                "MP3 real a 320 kbps y vídeo MP4 en 1080p, 720p y 360p, de YouTube, Facebook y TikTok."))
            addView(featureRow(R.drawable.ic_share, "Comparte y descarga",
                "Comparte el vídeo a Galsanor y se baja solo. Para Facebook, vincula tu cuenta una sola vez."))
            addView(featureRow(R.drawable.ic_tool_folder, "Tu música ordenada",
                "Tus descargas y tus canciones por carpetas, con cola para escuchar sin parar."))
        }
    }

    private fun buildPageMore(): LinearLayout {
        val pal = Neon.palette(this)
        return pageColumn().apply {
            addView(TextView(this@WelcomeActivity).apply {
                text = "Canta y hazlo tuyo"; textSize = 25f; setTextColor(pal.textPrimary)
                setTypeface(typeface, android.graphics.Typeface.BOLD); gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(26); bottomMargin = dp(18) }
            })
            addView(featureRow(R.drawable.ic_tool_lyrics, "Letras y karaoke en TV",
                "Letra sincronizada línea a línea cuando está disponible, y karaoke en el televisor de tu casa."))
            addView(featureRow(R.drawable.ic_eq, "Ecualizador propio",
                "Bandas de frecuencia, graves y sonido envolvente, con preajustes guardados con tu nombre."))
            addView(featureRow(R.drawable.ic_music, "Widget en tu pantalla",
                "Controla tu música sin abrir la app y mira tu cola desde la pantalla de inicio."))
            addView(featureRow(R.drawable.ic_theme_dark, "Temas neón a tu estilo",
                "Claro, oscuro, Dark total o automático, con los colores que tú elijas."))
        }
    }

    /**
     * Centred like the brand page, with weighted spacers above and below.
     */
    private fun buildPageReady(): LinearLayout {
        val pal = Neon.palette(this)
        return pageColumn().apply {
            addView(View(this@WelcomeActivity), LinearLayout.LayoutParams(1, 0, 1f))
            addView(ImageView(this@WelcomeActivity).apply {
                setImageResource(R.drawable.ic_check); setColorFilter(pal.accent)
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL; setColor(Neon.withAlpha(pal.accent, 31))
                    setStroke(dp(1), Neon.withAlpha(pal.accent, 128))
                }
                setPadding(dp(22), dp(22), dp(22), dp(22))
                // The 84 dp circle minus 22 dp of padding on each side leaves 40 dp for the check
                // icon.
                layoutParams = LinearLayout.LayoutParams(dp(84), dp(84))
            })
            addView(TextView(this@WelcomeActivity).apply {
                text = "Todo listo"; textSize = 27f; setTextColor(pal.textPrimary)
                setTypeface(typeface, android.graphics.Typeface.BOLD); gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(18) }
            })
            addView(TextView(this@WelcomeActivity).apply {
                text = "Ya tienes en tu bolsillo el reproductor completo: tu música, tus vídeos y tu karaoke en un solo lugar."
                textSize = 15f; setTextColor(pal.textSecondary); gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) }
            })
            // Replacing layoutParams drops chip's 4 dp side margins and adds a 16 dp top margin
            // instead.
            addView(chip("Gratis · Sin anuncios").apply {
                layoutParams = LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(16) }
            })
            addView(TextView(this@WelcomeActivity).apply {
                text = "Hecho por Nova Labs"; textSize = 12.5f; setTextColor(pal.accent)
                setTypeface(typeface, android.graphics.Typeface.BOLD); gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) }
            })
            addView(View(this@WelcomeActivity), LinearLayout.LayoutParams(1, 0, 1f))
        }
    }

    /**
     * Shared column setup for all pages; children are centred horizontally, and any vertical
     * centring comes from spacers.
     */
    private fun pageColumn() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
    }

    /** Fila de caracteristica: icono en circulo neon + titulo + desc. */
    private fun featureRow(iconRes: Int, title: String, desc: String): LinearLayout {
        val pal = Neon.palette(this)
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            // 9 dp above and below each row gives 18 dp between consecutive rows.
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(9); bottomMargin = dp(9) }
            addView(ImageView(this@WelcomeActivity).apply {
                setImageResource(iconRes); setColorFilter(pal.accent)
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL; setColor(Neon.withAlpha(pal.accent, 26))
                    setStroke(dp(1), Neon.withAlpha(pal.accent, 102))
                }
                setPadding(dp(11), dp(11), dp(11), dp(11))
                // 46 dp minus 11 dp padding on each side leaves a 24 dp icon inside the circle.
                layoutParams = LinearLayout.LayoutParams(dp(46), dp(46))
            })
            addView(LinearLayout(this@WelcomeActivity).apply {
                orientation = LinearLayout.VERTICAL
                // Zero width with weight 1 lets the text column take all the width left beside the
                // icon, so long descriptions wrap instead of overflowing.
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(14) }
                addView(TextView(this@WelcomeActivity).apply {
                    text = title; textSize = 16f; setTextColor(pal.textPrimary)
                    setTypeface(typeface, android.graphics.Typeface.BOLD)
                })
                addView(TextView(this@WelcomeActivity).apply {
                    text = desc; textSize = 13.5f; setTextColor(pal.textSecondary)
                    layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(2) }
                })
            })
        }
    }

    // ---------- Navegacion y estado ----------

    private fun onNext() {
        // Advances one page, or on the last page (index 3) leaves the screen instead.
        if (page < pages.lastIndex) showPage(page + 1) else finishWelcome()
    }

    /**
     * `page` is updated before refreshChrome runs, so the dots and button reflect the new page.
     */
    private fun showPage(next: Int) {
        val old = pages[page]; val nw = pages[next]
        page = next
        // With reduced animations the swap is immediate, with no transitions.
        if (reduced) { old.visibility = View.GONE; nw.visibility = View.VISIBLE }
        else {
            // The old page fades out and slides 36 dp left over 170 ms; the end action resets
            // alpha and translationX so the view is left in its normal state.
            old.animate().alpha(0f).translationX(-dp(36).toFloat()).setDuration(170)
                .withEndAction { old.visibility = View.GONE; old.alpha = 1f; old.translationX = 0f }.start()
            // The new page starts invisible and 36 dp to the right, then slides in over 280 ms
            // after a 90 ms delay, overlapping the outgoing fade.
            nw.alpha = 0f; nw.translationX = dp(36).toFloat(); nw.visibility = View.VISIBLE
            nw.animate().alpha(1f).translationX(0f).setDuration(280).setStartDelay(90).start()
        }
        // The new page's children also get their own staggered entry, on top of the page-level
        // slide.
        refreshChrome()
        animatePageIn(nw, staggered = false)
    }

    /**
     * Rebuilds each dot's background and size from `page` rather than updating only the two that
     * changed.
     */
    private fun refreshChrome() {
        val pal = Neon.palette(this)
        dots.forEachIndexed { i, dot ->
            val active = i == page
            dot.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (active) pal.accent else Neon.withAlpha(pal.textSecondary, 85))
            }
            // The active dot becomes a 22 dp by 8 dp pill; the others stay 8 dp circles. On page
            // 1, for example, dot 1 is wide and dots 0, 2 and 3 are round.
            dot.layoutParams = LinearLayout.LayoutParams(if (active) dp(22) else dp(8), dp(8)).apply {
                marginStart = dp(4); marginEnd = dp(4)
            }
        }
        // On the last page the button label changes and onNext finishes the activity instead of
        // advancing.
        nextButton?.text = if (page == pages.lastIndex) "¡A escuchar!" else "Continuar"
        // INVISIBLE rather than GONE keeps the skip row's height, so the layout below does not
        // shift on the last page.
        skipView?.visibility = if (page == pages.lastIndex) View.INVISIBLE else View.VISIBLE
    }

    /** Entrada en escalonado de los hijos de la pagina; el logo de la 1 hace "pop". */
    private fun animatePageIn(page: LinearLayout, staggered: Boolean) {
        // Children are left as they are, fully opaque and in place.
        if (reduced) return
        for (i in 0 until page.childCount) {
            val c = page.getChildAt(i)
            // Skips the weighted spacer Views, which have nothing to show, while excluding the
            // TextView, ImageView and FrameLayout types from this test.
            if (c?.layoutParams is LinearLayout.LayoutParams &&
                (c.layoutParams as LinearLayout.LayoutParams).weight > 0f &&
                c !is TextView && c !is ImageView && c !is FrameLayout
            ) continue // spacers
            // Each child starts transparent and 18 dp lower, then rises into place over 380 ms.
            c.alpha = 0f; c.translationY = dp(18).toFloat()
            // The delay uses the child index, spacers included, so on the brand page the halo at
            // index 1 starts at 85 ms and the title at index 2 at 170 ms.
            c.animate().alpha(1f).translationY(0f).setDuration(380)
                .setStartDelay((i * 85).toLong()).start()
        }
        // Only the brand page has a view tagged "logo", so only the first entry produces a pop.
        if (staggered) {
            findLogo(page)?.let {
                it.scaleX = 0.72f; it.scaleY = 0.72f
                it.animate().scaleX(1f).scaleY(1f).setDuration(650)
                    .setInterpolator(OvershootInterpolator(1.5f)).start()
            }
        }
    }

    /**
     * Depth-first search returning the first view whose tag equals "logo", or null if none is
     * found.
     */
    private fun findLogo(v: View): View? {
        if (v.tag == "logo") return v
        if (v is ViewGroup) for (i in 0 until v.childCount) {
            findLogo(v.getChildAt(i))?.let { return it }
        }
        return null
    }

    /**
     * Closes the screen with no result set; both skip and the final button lead here.
     */
    private fun finishWelcome() {
        finish()
        // Called right after finish so the closing transition is a cross-fade instead of the
        // default animation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
}

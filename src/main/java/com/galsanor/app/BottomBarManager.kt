/*
 * Manages the bottom tab bar and the transitions between the five tab Activities, using one
 * singleton whose maps are keyed by Activity, tab index or view. Before a tab is left,
 * captureSnapshot stores a scaled bitmap and the scroll offset for that tab. Callers can show that
 * bitmap with addSnapshotLayer and widen it with setOverlayWidth, and onActivityShown later
 * removes the layer, restores the scroll once and plays the pending entry slide. SwipeNavigator
 * turns horizontal drags into navigateToTab calls that follow tabOrder. Two loading veils stay
 * above the content until ImageLoader reports no pending loads for two polls or a time cap runs
 * out: one comes from startMiniBar and revealMiniBar, the other from showPendingBar and
 * revealPending.
 */
package com.galsanor.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import kotlin.math.abs
import kotlin.math.max

object BottomBarManager {

    // Slide pendiente que se aplica al entrar en una Activity (0 = ninguno)
    private var pendingSlide = 0

    /**
     * The value is stored until the next onActivityShown reads it and resets it to 0. Its sign
     * gives the side the content enters from, and 7 means reset the content without animating.
     */
    fun setPendingSlide(dir: Int) { pendingSlide = dir }
    fun getPendingSlide(): Int = pendingSlide

    /**
     * Runs each time an Activity becomes visible, in this order: system-bar flags, the one-time
     * scroll restore, removal of any snapshot overlay, then the entry slide chosen by
     * pendingSlide.
     */
    fun onActivityShown(activity: Activity) {
        // Reaplica los flags de las barras del sistema.
        try { applyImmersiveFlags(activity) } catch (_: Exception) {}
        // Recuperar la posición de scroll guardada en captureSnapshot.
        try {
            // scrollRestored is keyed by Activity instance, so the saved offset is applied only on
            // the first show of each instance and not on later resumes.
            if (scrollRestored[activity] == null) {
                scrollRestored[activity] = true
                val tab = tabIndexOf(activity)
                val saved = if (tab >= 0) scrollOffsets[tab] else null
                val content = findContentView(activity)
                if (saved != null && saved > 0 && content != null) {
                    // The offset comes from scrollOffsets, filled in captureSnapshot for the same
                    // tab index. A zero or missing value skips the restore.
                    val restoreScroll = Runnable {
                        try { findScrollView(content)?.scrollTo(0, saved) } catch (_: Exception) {}
                    }
                    // A view with no height yet has not been laid out, and scrollTo would be lost,
                    // so the restore waits for the first global layout through the one-shot
                    // OnLayoutRunner.
                    if (content.height > 0) content.post(restoreScroll)
                    else content.viewTreeObserver.addOnGlobalLayoutListener(
                        OnLayoutRunner(content, restoreScroll)
                    )
                }
            }
        } catch (_: Exception) {}
        // The overlay is removed before the slide so that findContentView and the animation never
        // act on the snapshot layer.
        removeOverlay(activity)
        // With no pending slide, any translation left over from an earlier gesture is cleared.
        // When content is null the comparison is true, but the safe-call assignment does nothing.
        val slide = pendingSlide
        if (slide == 0) {
            val content = findContentView(activity)
            if (content?.translationX != 0f) content?.translationX = 0f
            return
        }
        // pendingSlide is cleared before animating, so a later onActivityShown on another Activity
        // does not replay the same slide.
        pendingSlide = 0
        // 7: sin animación, solo se restablece la posición del contenido
        if (slide == 7) {
            val content = findContentView(activity) ?: return
            content.translationX = 0f
            content.alpha = 1f
            return
        }
        val content = findContentView(activity) ?: return
        content.post {
            // Posted so the width is read after layout, with the screen width as a fallback.
            // Example: slide = -1 and width 1080 start the content at -108 px, and it eases to 0
            // over 200 ms.
            val w = if (content.width > 0) content.width.toFloat()
                    else activity.resources.displayMetrics.widthPixels.toFloat()
            content.translationX = slide * w * 0.10f
            content.alpha = 1f
            content.animate().translationX(0f).setDuration(200).setInterpolator(DecelerateInterpolator()).start()
        }
    }

    /**
     * Picks the child of the root frame that holds the screen, skipping this Activity's overlay.
     * It first looks for a child with MATCH_PARENT height, then takes the first other child, and
     * finally returns the root itself when the root has no other children.
     */
    fun findContentView(activity: Activity): View? {
        val root = findRootFrame(activity) ?: return null
        val overlay = overlays[activity]
        for (i in 0 until root.childCount) {
            val child = root.getChildAt(i)
            if (child === overlay) continue
            if (child.layoutParams?.height == MATCH_PARENT) return child
        }
        for (i in 0 until root.childCount) {
            val child = root.getChildAt(i)
            if (child === overlay) continue
            return child
        }
        return root
    }

    /**
     * Returns the first FrameLayout child of android.R.id.content that is not the overlay. If
     * there is none, it returns the content view itself, but only when that view is a FrameLayout.
     */
    fun findRootFrame(activity: Activity): FrameLayout? {
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return null
        val overlay = overlays[activity]
        for (i in 0 until content.childCount) {
            val child = content.getChildAt(i)
            if (child !== overlay && child is FrameLayout) return child
        }
        return content as? FrameLayout
    }

    /**
     * Draws the current content into a bitmap at 75% scale and stores it under currentTab. Any
     * exception is swallowed, so a failed capture leaves the previous snapshot in place.
     */
    fun captureSnapshot(activity: Activity, currentTab: Int) {
        try {
            val content = findContentView(activity) ?: return
            if (content.width <= 0 || content.height <= 0) return
            // Example: 1080x2400 content gives an 810x1800 RGB_565 bitmap. The max(1, …) keeps
            // each side at least 1 px for very small views.
            val scale = 0.75f
            val bmp = Bitmap.createBitmap(
                max(1, (content.width * scale).toInt()),
                max(1, (content.height * scale).toInt()),
                Bitmap.Config.RGB_565
            )
            val canvas = Canvas(bmp)
            canvas.scale(scale, scale)
            // Pintar el fondo del root (o el color de superficie) bajo el contenido.
            val root = findRootFrame(activity)
            // Because the canvas is already scaled, the background is given the content's unscaled
            // bounds. Without a root background the surface color fills the bitmap, so it never
            // shows the default black pixels.
            val bg = root?.background
            if (bg != null) {
                bg.setBounds(0, 0, content.width, content.height)
                bg.draw(canvas)
            } else {
                canvas.drawColor(ThemeHelper.getSurfaceColor(activity))
            }
            content.draw(canvas)
            // Guardar scroll offset del contenido antes del slide-out.
            // Se restaura en onActivityShown al volver para que la lista no salte.
            findScrollView(content)?.let { sv -> scrollOffsets[currentTab] = sv.scrollY }
            // Only one bitmap is kept per tab. The replaced bitmap is recycled unless it is the
            // same object, so an older reference to it must not be drawn afterwards.
            val previous = snapshots.put(currentTab, bmp)
            if (previous != null && previous !== bmp) previous.recycle()
        } catch (_: Exception) {}
    }

    /**
     * Captures only when the tab has no snapshot yet. The capture is posted so that it runs after
     * the content has a size, since captureSnapshot returns early on zero width or height.
     */
    fun ensureSnapshot(activity: Activity, tab: Int) {
        if (snapshots[tab] == null) {
            val content = findContentView(activity) ?: return
            content.post { captureSnapshot(activity, tab) }
        }
    }

    /**
     * Builds the snapshot layer for targetTab. It starts with width 0 and is pinned to the edge
     * opposite the slide direction, so setOverlayWidth can grow it from that edge.
     */
    fun addSnapshotLayer(activity: Activity, targetTab: Int, slideToLeft: Boolean) {
        val root = findRootFrame(activity) ?: return
        removeOverlay(activity)
        // The container clips its child, and the snapshot keeps the full root width, so a narrow
        // container shows only the edge strip of the image instead of a squeezed copy.
        val container = FrameLayout(activity).apply {
            setBackgroundColor(ThemeHelper.getSurfaceColor(activity))
            clipChildren = true
        }
        val snap = snapshots[targetTab]
        // A recycled or missing snapshot leaves the container empty, showing only the surface
        // color.
        if (snap != null && !snap.isRecycled) {
            container.addView(
                ImageView(activity).apply { setImageBitmap(snap); scaleType = ImageView.ScaleType.FIT_XY },
                FrameLayout.LayoutParams(if (root.width > 0) root.width else activity.resources.displayMetrics.widthPixels, MATCH_PARENT,
                    if (slideToLeft) Gravity.START else Gravity.END)
            )
        }
        // The layer is inserted at the content's index, which places it below the content in
        // drawing order. When there is no content view it goes last.
        val content = findContentView(activity)
        root.addView(container,
            max(0, if (content != null) root.indexOfChild(content) else root.childCount),
            FrameLayout.LayoutParams(0, MATCH_PARENT,
                if (slideToLeft) Gravity.END else Gravity.START))
        // Stored per Activity so that findContentView, findRootFrame and removeOverlay can skip or
        // remove it later.
        overlays[activity] = container
    }

    fun removeOverlay(activity: Activity) {
        overlays.remove(activity)?.let { (it.parent as? ViewGroup)?.removeView(it) }
    }

    /**
     * Truncates the width to whole pixels and clamps negatives to 0. It reassigns the layout
     * params only when the value changes, to avoid a layout pass on every animation frame.
     */
    fun setOverlayWidth(activity: Activity, width: Float, progress: Float) {
        val overlay = overlays[activity] ?: return
        val lp = overlay.layoutParams as? FrameLayout.LayoutParams ?: return
        val targetWidth = width.toInt().coerceAtLeast(0)
        if (lp.width != targetWidth) {
            lp.width = targetWidth
            overlay.layoutParams = lp
        }
    }

    /**
     * Overlay layer per Activity, held weakly so that a destroyed Activity can be dropped from the
     * map.
     */
    private val overlays = WeakHashMap<Activity, View>()
    /**
     * Snapshot bitmaps by tab index. The map is not tied to an Activity, so a bitmap outlives the
     * screen it was taken from until the next capture of that tab replaces it.
     */
    private val snapshots = HashMap<Int, Bitmap>()
    /**
     * Scroll offset of the first ScrollView per tab index, written by captureSnapshot and read in
     * onActivityShown.
     */
    private val scrollOffsets = HashMap<Int, Int>()
    /**
     * Marks the Activity instances whose scroll restore has already been attempted.
     */
    private val scrollRestored = WeakHashMap<Activity, Boolean>()
    private val gradientViews = WeakHashMap<Activity, WeakReference<View>>()
    /**
     * Caches only positive inset heights read from the window. Values from the dimen fallback are
     * not cached, so a later call can still pick up real insets.
     */
    private val navBarHeights = WeakHashMap<Activity, Int>()
    /**
     * Top padding already added by addTopPadding per view, so that repeated calls add only the
     * difference.
     */
    private val paddingOffsets = WeakHashMap<View, Int>()
    private val savedScrolls = HashMap<String, Int>()  // clave de pantalla → padding superior aplicado

    // Altura de la navigation bar: insets de la decorView (cacheados) o,
    // como respaldo, el dimen navigation_bar_height.
    fun navBarHeight(activity: Activity): Int {
        // A cached positive value wins. Otherwise the bottom system-window inset is read;
        // rootWindowInsets is null before the view is attached, which gives 0 here.
        val cached = navBarHeights[activity]
        if (cached != null && cached > 0) return cached

        try {
            val insets = activity.window.decorView.rootWindowInsets
            @Suppress("DEPRECATION")
            val h = insets?.systemWindowInsetBottom ?: 0
            if (h > 0) { navBarHeights[activity] = h; return h }
        } catch (_: Exception) {}

        // Fallback for when the insets are not yet known. It returns the platform dimen without
        // caching it, or 0 when the dimen does not exist.
        val id = activity.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        if (id > 0) {
            return activity.resources.getDimensionPixelSize(id)
        }
        return 0
    }

    // Edge-to-edge: insets reales de la status bar (mismo enfoque que navBarHeight)
    fun statusBarHeight(activity: Activity): Int {
        // Works like navBarHeight but has no cache, so every call reads the current top inset
        // first.
        try {
            @Suppress("DEPRECATION")
            val inset = activity.window?.decorView?.rootWindowInsets?.systemWindowInsetTop ?: 0
            if (inset > 0) return inset
        } catch (_: Exception) {}
        val id = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) activity.resources.getDimensionPixelSize(id) else 0
    }

    /**
     * Truncates rather than rounds. Example: 24 dp at density 2.75 gives 66 px.
     */
    private fun dpToPx(activity: Activity, dp: Int): Int =
        (dp * activity.resources.displayMetrics.density).toInt()

    // Resultados de SwipeNavigator.handleTouch
    const val SWIPE_NONE      = 0
    /**
     * Returned while a swipe already under way gets further moves, and on the final ACTION_UP of a
     * swipe.
     */
    const val SWIPE_DRAGGING  = 1
    /**
     * Returned on the move that first qualifies as a horizontal swipe, and on ACTION_UP when a
     * fast non-dragged gesture navigates.
     */
    const val SWIPE_INTERCEPT = 2

    /**
     * Tracks a single touch gesture per Activity and decides whether it becomes a tab change. The
     * enabled lambda is checked on every move and up event, so the caller can turn swiping off
     * mid-gesture.
     */
    class SwipeNavigator(
        private val activity: Activity,
        private val tabIndex: Int,
        private val enabled: () -> Boolean = { true }
    ) {
        private var downX = 0f
        private var downY = 0f
        private var navigated = false
        private var swiping = false
        private var startedOnScroll = false
        private var useOverlay = 0
        private var lastRawX = 0f
        private var lastEventTime = 0L

        // Must get the whole event stream starting from ACTION_DOWN, because that event resets
        // navigated, swiping and the start point. ACTION_DOWN itself always returns SWIPE_NONE.
        fun handleTouch(ev: MotionEvent): Int {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = ev.rawX; downY = ev.rawY
                    lastRawX = ev.rawX; lastEventTime = ev.eventTime
                    navigated = false; swiping = false
                    // A gesture that starts over a HorizontalScrollView is ignored until the next
                    // ACTION_DOWN, which leaves horizontal scrolling to that view.
                    startedOnScroll = isTouchInContent(activity, ev.rawX, ev.rawY)
                }
                MotionEvent.ACTION_MOVE -> {
                    // Once a navigation has fired, the rest of the gesture is ignored.
                    if (navigated || startedOnScroll || !enabled()) return SWIPE_NONE
                    val dx = ev.rawX - downX
                    val dy = ev.rawY - downY
                    if (!swiping) {
                        // The swipe starts when horizontal travel exceeds 24 dp and is more than
                        // 2.2 times the vertical travel. Example: dx = 80 and dy = 30 qualify at
                        // density 3 (80 > 72 and 80 > 66).
                        if (abs(dx) > dpToPx(activity, 24) && abs(dx) > abs(dy) * 2.2f) {
                            swiping = true
                            return SWIPE_INTERCEPT
                        }
                    } else {
                        // Position and time are recorded only while swiping, so the velocity at
                        // ACTION_UP covers just the last move.
                        lastRawX = ev.rawX
                        lastEventTime = ev.eventTime
                        return SWIPE_DRAGGING
                    }
                }
                MotionEvent.ACTION_UP -> {
                    val dx = ev.rawX - downX
                    val dy = ev.rawY - downY
                    if (navigated || startedOnScroll || !enabled()) {
                        return SWIPE_NONE
                    }
                    val wasSwiping = swiping
                    swiping = false
                    val shouldNavigate = if (wasSwiping) {
                        // Uses the display width, not the view width, for the distance threshold.
                        val width = activity.resources.displayMetrics.widthPixels.toFloat()
                        val distance = abs(dx)
                        val dtMs = max(1L, ev.eventTime - lastEventTime)
                        // Velocity is in pixels per millisecond, and the divisor is at least 1 ms,
                        // so two events with the same timestamp never divide by zero.
                        val velocity = (ev.rawX - lastRawX) / dtMs
                        // Counts as a fling when the finger moved over 36 dp, the last segment was
                        // faster than 0.55 px/ms, and that segment points the same way as the
                        // total movement.
                        val fastLeftVsRight = distance > dpToPx(activity, 36) &&
                            abs(velocity) > 0.55f &&
                            ((velocity < 0f) == (dx < 0f))
                        // Example: width 1080 at density 2.625 makes the threshold max(236, 259.2)
                        // = 259.2 px, so a drag of 270 px navigates even without a fling.
                        distance > swipeThreshold(width) || fastLeftVsRight
                    } else {
                        // If no move ever qualified as a swipe, the up event alone decides. It
                        // needs over 55 dp of horizontal travel, with vertical travel below 0.7
                        // times the horizontal.
                        abs(dx) > dpToPx(activity, 55) && abs(dy) < abs(dx) * 0.7f
                    }
                    if (shouldNavigate) {
                        navigated = true
                        // A leftward finger movement (dx < 0) moves one step forward in tabOrder,
                        // and a rightward one moves one step back.
                        navigateToTab(activity, nextTab(tabIndex, dx < 0))
                        return if (wasSwiping) SWIPE_DRAGGING else SWIPE_INTERCEPT
                    }
                    if (wasSwiping) return SWIPE_DRAGGING
                }
                // A cancelled gesture only clears swiping. The start point and flags stay until
                // the next ACTION_DOWN.
                MotionEvent.ACTION_CANCEL -> swiping = false
            }
            return SWIPE_NONE
        }

        private val contentView: View? get() = activity.findViewById<View>(android.R.id.content)

        private fun viewWidth(view: View): Float =
            if (view.width > 0) view.width.toFloat()
            else activity.resources.displayMetrics.widthPixels.toFloat()

        private fun swipeThreshold(width: Float): Float =
            max(dpToPx(activity, 90).toFloat(), width * 0.24f)

        private fun animateSlide(view: View, from: Float, to: Float, longDuration: Boolean, width: Float, onEnd: () -> Unit) {
            val endDir = if (view.translationX < 0f) -1f else 1f
            ValueAnimator.ofFloat(from, to).apply {
                duration = if (longDuration) 230L else 180L
                interpolator = DecelerateInterpolator()
                addUpdateListener { anim ->
                    val value = anim.animatedValue as Float
                    view.translationX = endDir * value
                    if (useOverlay != 0) BottomBarManager.setOverlayWidth(activity, value, value / width)
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) = onEnd()
                })
                start()
            }
        }
    }

    /**
     * Returns true only when the screen point lies over a visible HorizontalScrollView somewhere
     * below android.R.id.content.
     */
    fun isTouchInContent(activity: Activity, x: Float, y: Float): Boolean {
        val content = activity.findViewById<View>(android.R.id.content) ?: return false
        // Solo bloquea el swipe global cuando el toque cae en un HorizontalScrollView.
        return hitsHorizontalScroll(content, x.toInt(), y.toInt())
    }

    private fun hitsHorizontalScroll(view: View, x: Int, y: Int): Boolean {
        if (!view.isShown) return false
        val loc = IntArray(2)
        view.getLocationOnScreen(loc)
        // Bounds are checked in screen coordinates, matching the rawX and rawY passed in from
        // MotionEvent. The right and bottom edges are exclusive.
        if (x < loc[0] || x >= loc[0] + view.width || y < loc[1] || y >= loc[1] + view.height) return false
        if (view is HorizontalScrollView) return true
        if (view is ViewGroup) {
            // Children are checked from last to first, so the views drawn on top are tested first.
            // Any nested hit returns true.
            for (i in view.childCount - 1 downTo 0) {
                if (hitsHorizontalScroll(view.getChildAt(i), x, y)) return true
            }
        }
        return false
    }

    /**
     * Walks tabOrder cyclically. Left adds 1; right adds size - 1, which is one step back modulo
     * size. Example: TAB_HOME at index 0 going right gives index 4, TAB_FOR_YOU. An unknown tab
     * returns TAB_HOME.
     */
    fun nextTab(current: Int, left: Boolean): Int {
        val order = tabOrder
        val i = order.indexOf(current).takeIf { it >= 0 } ?: return TAB_HOME
        return order[(i + if (left) 1 else order.size - 1) % order.size]
    }

    /**
     * One-shot layout listener: it unregisters itself before running the action, so the action
     * does not repeat on every later layout pass.
     */
    private class OnLayoutRunner(private val view: View, private val r: Runnable) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            try {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            } catch (_: Exception) {}
            r.run()
        }
    }

    /**
     * Shows a loading veil tracked in dismissStates. If one is already visible, only its 7-second
     * HOLD_MS timer restarts, and no second veil is added.
     */
    fun showPendingBar(activity: Activity) {
        val existing = dismissStates[activity]
        if (existing?.veil != null) {
            existing.exitRunnable?.let { existing.handler?.removeCallbacks(it) }
            val r = Runnable { clearPending(activity) }
            existing.exitRunnable = r
            existing.handler?.postDelayed(r, HOLD_MS)
            return
        }

        // No crear vistas si la Activity está terminando o ya fue destruida.
        if (activity.isFinishing || activity.isDestroyed) return

        // The veil needs both the root frame and the content view. Without either, nothing is
        // added and no state is recorded.
        val root = findRootFrame(activity) ?: return
        val content = findContentView(activity) ?: return
        // isDismissed is set at once. This state only ends through revealPending, the poll or the
        // hold timer.
        val state = BarState().apply { handler = Handler(Looper.getMainLooper()); isDismissed = true }
        dismissStates[activity] = state

        val view = createLoadingOverlay(activity)
        val idx = root.indexOfChild(content)
        // Inserted just above the content in drawing order and sized to the whole root.
        root.addView(view, if (idx >= 0) idx + 1 else root.childCount, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        state.veil = view

        val exitRunnable = Runnable { clearPending(activity) }
        state.exitRunnable = exitRunnable
        // Hard limit: clearPending runs after HOLD_MS unless revealPending cancels the timer
        // first.
        state.handler?.postDelayed(exitRunnable, HOLD_MS)
    }

    /**
     * Removes the state from dismissStates before polling. A later showPendingBar therefore starts
     * a fresh veil, and the old one is faded by its own poll.
     */
    fun revealPending(activity: Activity) {
        val state = dismissStates.remove(activity) ?: return
        state.exitRunnable?.let { state.handler?.removeCallbacks(it) }
        state.veil?.let { schedulePoll(activity, state, it) }
    }

    /**
     * Runs when the hold timer expires. It drops the state, stops both timers and fades the veil
     * out right away.
     */
    private fun clearPending(activity: Activity) {
        val state = dismissStates.remove(activity) ?: return
        state.exitRunnable?.let { state.handler?.removeCallbacks(it) }
        state.pollRunnable?.let { state.handler?.removeCallbacks(it) }
        state.veil?.let { fadeOutAndRemove(state, it) }
    }

    // 2 ticks consecutivos vacíos (≥300ms) antes de fade-out.
    // POLL_HARD_CAP_MS = tope máximo de espera.
    private const val POLL_INTERVAL_MS = 150L
    /**
     * With a 150 ms interval, two empty ticks mean about 300 ms without pending loads.
     */
    private const val MIN_EMPTY_TICKS  = 2
    private const val POLL_HARD_CAP_MS = 3_000L

    /**
     * Polls ImageLoader.pendingCount on the state's handler. Example: with nothing pending, the
     * ticks at 150 ms and 300 ms both count empty and the veil fades. A non-empty tick resets the
     * count, and after 3000 ms the veil fades regardless.
     */
    private fun schedulePoll(activity: Activity, state: BarState, view: View) {
        val h = state.handler
        if (h == null) { fadeOutAndRemove(state, view); return }
        val startTime = SystemClock.uptimeMillis()
        var emptyTicks = 0
        val poll = object : Runnable {
            override fun run() {
                // A finishing or destroyed Activity ends polling at once and starts the fade.
                if (activity.isFinishing || activity.isDestroyed) {
                    fadeOutAndRemove(state, view); return
                }
                // If reading the count throws, the tick counts as empty.
                val pending = try { ImageLoader.pendingCount } catch (_: Exception) { 0 }
                emptyTicks = if (pending == 0) emptyTicks + 1 else 0
                val elapsed = SystemClock.uptimeMillis() - startTime
                if (emptyTicks >= MIN_EMPTY_TICKS || elapsed >= POLL_HARD_CAP_MS) {
                    fadeOutAndRemove(state, view)
                } else {
                    h.postDelayed(this, POLL_INTERVAL_MS)
                }
            }
        }
        state.pollRunnable = poll
        h.postDelayed(poll, POLL_INTERVAL_MS)
    }

    private fun fadeOutAndRemove(state: BarState, view: View) {
        // The identity check makes the fade run at most once per veil, even when the poll, the
        // hold timer and dismissMini all reach it.
        if (state.veil != view) return
        state.veil = null
        state.pollRunnable = null
        releaseThrottle(state)
        // State fields are cleared before the 180 ms fade, so the view is detached only after it
        // becomes fully transparent.
        view.animate().alpha(0f).setDuration(FADE_OUT_DURATION).withEndAction {
            removeFromParent(view)
        }.start()
    }

    private fun removeFromParent(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
    }

    /**
     * Per-Activity veil state shared by the pending bar and the mini bar. veil is the overlay on
     * screen, the three Runnables are the posted timers, and isActive means this state set
     * ImageLoader.throttled and has not reset it yet.
     */
    class BarState {
        var veil: View? = null
        var pollRunnable: Runnable? = null
        var exitRunnable: Runnable? = null
        var handler: Handler? = null
        var autoShow: Boolean = false
        var isDismissed: Boolean = false
        var pendingReveal: Boolean = false
        var enterRunnable: Runnable? = null
        var isActive: Boolean = false
    }

    // Velos de carga por Activity: activityStates para el de entrada (startMiniBar)
    // y dismissStates para el de showPendingBar.
    private val dismissStates = WeakHashMap<Activity, BarState>()
    /**
     * Entries are added by startMiniBar and read by the mini-bar functions. The map is weak, so an
     * entry lasts only as long as its Activity.
     */
    private val activityStates = WeakHashMap<Activity, BarState>()
    /**
     * Time a veil may stay before the exit timer removes it.
     */
    private val HOLD_MS = 7_000L
    private val FADE_OUT_DURATION = 180L

    /**
     * Sets up the mini bar once per Activity instance. Later calls return early while the entry
     * exists.
     */
    fun startMiniBar(activity: Activity, autoShow: Boolean = false) {
        if (activityStates.containsKey(activity)) return
        activityStates[activity] = BarState().apply {
            this.autoShow = autoShow
            isActive = autoShow
            // Only autoShow sets the throttle flag, and it marks the state active so that
            // releaseThrottle resets the flag exactly once.
            if (autoShow) { try { ImageLoader.throttled = true } catch (_: Exception) {} }
            handler = Handler(Looper.getMainLooper())
            // The posted Runnables reach the Activity through a WeakReference, so they do nothing
            // once it has been collected.
            val ref = WeakReference(activity)
            val showR = Runnable { ref.get()?.let { showMiniBar(it) } }
            val dismR = Runnable { ref.get()?.let { dismissMini(it) } }
            // The show runs on the next main-loop pass, and the dismiss after HOLD_MS. Storing
            // both lets revealMiniBar and dismissMini cancel them.
            enterRunnable = showR; exitRunnable = dismR
            handler?.post(showR)
            handler?.postDelayed(dismR, HOLD_MS)
        }
    }

    /**
     * Runs from the posted show timer. It adds at most one veil and skips a dismissed state unless
     * revealMiniBar left a pending reveal.
     */
    private fun showMiniBar(activity: Activity) {
        val state = activityStates[activity] ?: return
        if (state.veil != null) return
        // Without autoShow, a reveal before this point cancels the timers and this code is never
        // reached. With autoShow, pendingReveal lets it continue.
        if (state.isDismissed && !state.pendingReveal) return
        if (activity.isFinishing || activity.isDestroyed) return

        // Si se pidió revelar, el velo solo se muestra mientras ImageLoader tenga cargas pendientes.
        if (state.pendingReveal) {
            // With nothing pending, the veil is skipped completely and the throttle is released,
            // so no flash appears for loads that already finished.
            val pending = try { ImageLoader.pendingCount } catch (_: Exception) { 0 }
            if (pending <= 0) {
                state.pendingReveal = false
                releaseThrottle(state)
                return
            }
        }

        val root = findRootFrame(activity) ?: return
        val content = findContentView(activity) ?: return

        val showAutoTitle = state.autoShow
        val view = createLoadingOverlay(activity, showAutoTitle)
        val idx = root.indexOfChild(content)
        root.addView(view, if (idx >= 0) idx + 1 else root.childCount, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        state.veil = view

        // A reveal requested before the veil existed switches straight to polling, which fades the
        // veil once loads settle.
        if (state.pendingReveal) {
            state.pendingReveal = false
            schedulePoll(activity, state, view)
        }
    }

    /**
     * Ends the mini bar, and only the first call counts because isDismissed guards it. What
     * happens depends on whether the veil is on screen yet and on autoShow.
     */
    fun revealMiniBar(activity: Activity) {
        val state = activityStates[activity] ?: return
        if (state.isDismissed) return
        state.isDismissed = true
        val view = state.veil

        // No veil yet: autoShow defers the reveal to showMiniBar. Otherwise both timers are
        // cancelled and the veil never appears.
        if (view == null) {
            if (state.autoShow) state.pendingReveal = true
            else {
                state.enterRunnable?.let { state.handler?.removeCallbacks(it) }
                state.exitRunnable?.let { state.handler?.removeCallbacks(it) }
                releaseThrottle(state)
            }
            return
        }

        // Con el velo visible, se mantiene hasta que ImageLoader termine las cargas pendientes.
        state.enterRunnable?.let { state.handler?.removeCallbacks(it) }
        // The exit timer is also cancelled, so only the poll and its 3000 ms cap decide when the
        // veil goes.
        state.exitRunnable?.let { state.handler?.removeCallbacks(it) }
        schedulePoll(activity, state, view)
    }

    /**
     * Resets ImageLoader.throttled only when this state set it and still owes the reset. Repeated
     * calls after that do nothing.
     */
    private fun releaseThrottle(state: BarState) {
        if (state.isActive) {
            state.isActive = false
            try { ImageLoader.throttled = false } catch (_: Exception) {}
        }
    }

    /**
     * Runs from the HOLD_MS timer. It stops the show and the poll, then fades any veil or just
     * releases the throttle.
     */
    private fun dismissMini(activity: Activity) {
        val state = activityStates[activity] ?: return
        state.isDismissed = true
        state.pendingReveal = false
        state.enterRunnable?.let { state.handler?.removeCallbacks(it) }
        state.pollRunnable?.let { state.handler?.removeCallbacks(it) }
        val view = state.veil
        if (view == null) { releaseThrottle(state); return }
        fadeOutAndRemove(state, view)
    }

    /**
     * Builds a full-screen veil with the page gradient, a spinning ring, an optional logo and a
     * label.
     */
    private fun createLoadingOverlay(activity: Activity, showAutoTitle: Boolean = false): FrameLayout {
        val p = ThemeHelper.getPalette(activity)
        val d = activity.resources.displayMetrics.density
        val reduced = ThemeHelper.isReducedMotion(activity)
        return FrameLayout(activity).apply {
            // Fondo con gradiente de página.
            background = ThemeHelper.createPageGradient(activity)
            // Because the veil is clickable, it consumes touches that would otherwise reach the
            // content beneath it.
            isClickable = true
            isFocusable = true

            // Anillo giratorio centrado
            val ring = LoadingRingView(activity, p.accentColor, reduced).apply {
                setAnimating(true)
            }
            // Ring is 64 dp and centered. Example: at density 3 that is 192 px.
            val ringSize = (64 * d).toInt()
            addView(ring, FrameLayout.LayoutParams(ringSize, ringSize, Gravity.CENTER))

            if (showAutoTitle) {
                // The 38 dp logo is centered on the same point as the ring, so it sits inside the
                // ring.
                val logoSize = (38 * d).toInt()
                val nowPlayingLoadLogo = ImageView(activity).apply {
                    setImageResource(R.drawable.at_logo_load)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    contentDescription = "Galsanor"
                }
                addView(nowPlayingLoadLogo, FrameLayout.LayoutParams(logoSize, logoSize, Gravity.CENTER))
            }

            // Texto "Cargando…" debajo del anillo
            val tv = TextView(activity).apply {
                text = "Cargando…"
                textSize = 12.5f
                setTextColor(p.textSecondaryColor)
            }
            addView(tv, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER).apply {
                // With CENTER gravity, the top margin pushes the label's center 72 dp below the
                // ring's center, which is 40 dp past the ring's lower edge.
                topMargin = (72 * d).toInt()
            })
        }
    }

    // Índices de las pestañas de la barra inferior.
    const val TAB_LISTEN    = 0  // EscucharActivity
    const val TAB_HOME      = 1  // MainActivity
    const val TAB_FOR_YOU   = 2  // RecommendationsActivity
    const val TAB_SEARCH    = 3  // YoutubeSearchActivity
    const val TAB_PLAYLISTS = 4  // PlaylistsActivity

    // Orden de las 5 pestañas, de izquierda a derecha.
    private val tabOrder = listOf(TAB_HOME, TAB_SEARCH, TAB_LISTEN, TAB_PLAYLISTS, TAB_FOR_YOU)

    /**
     * Exposes the same list as nextTab, giving tab indices from left to right.
     */
    fun getTabOrder() = tabOrder

    /**
     * Any index that is not listed, including -1, falls back to the Home label.
     */
    fun tabLabel(tab: Int) = when (tab) {
        TAB_LISTEN    -> "Escuchar"
        TAB_FOR_YOU   -> "Para ti"
        TAB_SEARCH    -> "Buscar"
        TAB_PLAYLISTS -> "Listas"
        else          -> "Inicio"
    }

    /**
     * Unknown indices fall back to the Home icon.
     */
    fun tabIcon(tab: Int) = when (tab) {
        TAB_LISTEN    -> R.drawable.ic_nav_headphones
        TAB_FOR_YOU   -> R.drawable.ic_nav_note
        TAB_SEARCH    -> R.drawable.ic_search
        TAB_PLAYLISTS -> R.drawable.ic_tool_queue
        else          -> R.drawable.ic_home
    }

    /**
     * Alpha 191 of 255 makes the bar about 75% opaque, dark or white depending on the theme.
     */
    fun barColor(activity: Activity): Int {
        val p = ThemeHelper.getPalette(activity)
        // Same RGB values as barTint, which is opaque.
        return if (p.isNightTheme) Color.argb(191, 9, 13, 22) else Color.argb(191, 255, 255, 255)
    }

    fun barTint(activity: Activity): Int =
        if (ThemeHelper.getPalette(activity).isNightTheme) Color.rgb(9, 13, 22) else Color.WHITE

    /**
     * Does nothing when the Activity is already on the target tab. Any unknown target opens
     * MainActivity.
     */
    fun navigateToTab(activity: Activity, target: Int) {
        val src = tabIndexOf(activity)
        if (src == target) return
        val cls: Class<*> = when (target) {
            TAB_LISTEN    -> EscucharActivity::class.java
            TAB_FOR_YOU   -> RecommendationsActivity::class.java
            TAB_SEARCH    -> YoutubeSearchActivity::class.java
            TAB_PLAYLISTS -> PlaylistsActivity::class.java
            else          -> MainActivity::class.java
        }
        // REORDER_TO_FRONT brings an existing instance of the target Activity forward instead of
        // stacking a new one.
        activity.startActivity(Intent(activity, cls).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        ScreenAnim.still(activity)
    }

    /**
     * Returns only an empty vertical container 68 dp tall. bindTabBar fills it.
     */
    fun createTabBar(activity: Activity): LinearLayout {
        val bar = LinearLayout(activity)
        bar.orientation = LinearLayout.VERTICAL
        bar.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(activity, 68))
        return bar
    }

    /**
     * Clears the bar and rebuilds it: a 1 dp accent divider, then one equal-width item per tab,
     * with the currentTab item drawn in the accent color and bold.
     */
    fun bindTabBar(bar: LinearLayout, activity: Activity, currentTab: Int, onGo: (Int) -> Unit) {
        val p = ThemeHelper.getPalette(activity)
        bar.removeAllViews()
        bar.orientation = LinearLayout.VERTICAL
        bar.setPadding(0, 0, 0, 0)
        bar.setBackgroundColor(barColor(activity))

        // Línea divisoria superior
        val divider = View(activity)
        divider.setBackgroundColor(ThemeHelper.withAlpha(p.accentColor, 70))
        // The divider is at least 1 px tall even at low density.
        divider.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, max(1, dpToPx(activity, 1)))
        bar.addView(divider)

        val row = LinearLayout(activity)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        // Height 0 with weight 1 lets the row take all the bar height left below the divider.
        row.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
        bar.addView(row)

        for ((tab, icon, label) in listOf(
            Triple(TAB_HOME, R.drawable.ic_home, "Inicio"),
            Triple(TAB_SEARCH, R.drawable.ic_search, "Buscar"),
            Triple(TAB_LISTEN, R.drawable.ic_nav_headphones, "Escuchar"),
            Triple(TAB_PLAYLISTS, R.drawable.ic_tool_queue, "Listas"),
            Triple(TAB_FOR_YOU, R.drawable.ic_nav_note, "Para ti")
        )) {
            val selected = tab == currentTab
            val color = if (selected) p.accentColor else p.textSecondaryColor

            val img = ImageView(activity)
            img.setImageResource(icon)
            img.setColorFilter(color)
            img.layoutParams = LinearLayout.LayoutParams(dpToPx(activity, 24), dpToPx(activity, 24))

            val tv = TextView(activity)
            tv.text = label
            tv.textSize = 10f
            tv.setTextColor(color)
            tv.gravity = Gravity.CENTER
            tv.typeface = if (selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            tv.layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                topMargin = dpToPx(activity, 2)
            }

            val item = LinearLayout(activity)
            item.orientation = LinearLayout.VERTICAL
            item.gravity = Gravity.CENTER
            item.isClickable = true
            item.isFocusable = true
            // Each item gets weight 1 and width 0, so the five items share the row width equally.
            item.layoutParams = LinearLayout.LayoutParams(0, MATCH_PARENT, 1f)
            // Navega al pulsar (ACTION_DOWN) con un pequeño rebote del icono
            item.setOnTouchListener { v, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    // Navigation fires on ACTION_DOWN, not on release. Returning true consumes the
                    // gesture, and onGo also gets the current tab when it is tapped.
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    // Bounce: the icon scales to 1.22 over 95 ms, then back to 1 over 130 ms.
                    img.animate().scaleX(1.22f).scaleY(1.22f).setDuration(95).withEndAction {
                        img.animate().scaleX(1f).scaleY(1f).setDuration(130).start()
                    }.start()
                    onGo(tab)
                    true
                } else {
                    false
                }
            }
            item.addView(img)
            item.addView(tv)
            row.addView(item)
        }
    }

    /**
     * Stacks the mini player, the tab bar and a filler the height of the system navigation bar at
     * the bottom, with a gradient behind them. It also saves the gradient so applyContentPadding
     * can resize it later.
     */
    fun wrapWithNavBar(activity: Activity, mini: View, nav: View): FrameLayout {
        applyImmersiveFlags(activity)
        nav.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(activity, 68))

        val stack = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(mini)

            addView(nav)

            // Relleno del nav bar con el mismo color que la barra
            val navFill = View(activity).apply { setBackgroundColor(barColor(activity)) }
            addView(navFill, LinearLayout.LayoutParams(MATCH_PARENT, navBarHeight(activity)))
            // The filler is sized again after layout, because insets are often missing before
            // attach and the first height may come from the dimen fallback.
            post {
                val h = navBarHeight(activity)
                val lp = navFill.layoutParams
                if (h > 0 && lp.height != h) { lp.height = h; navFill.layoutParams = lp }
            }
        }

        // Gradiente detrás de la barra; su altura depende de si el mini player está visible.
        val miniVisible = mini.visibility == View.VISIBLE
        // Kept as a weak reference per Activity, so applyContentPadding can reach it without
        // holding the view.
        val gradient = createGradientView(activity)
        gradientViews[activity] = WeakReference(gradient)
        val wrapper = FrameLayout(activity)
        // The gradient is added first, so the stack draws on top of it.
        wrapper.addView(gradient, FrameLayout.LayoutParams(MATCH_PARENT, computeBarHeight(activity, miniVisible), Gravity.BOTTOM))
        wrapper.addView(stack, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        return wrapper
    }

    // Altura del gradiente inferior: barra + mini player opcional + nav bar del sistema.
    private fun computeBarHeight(activity: Activity, miniVisible: Boolean): Int {
        // Example: at density 3 with the mini player visible and a 126 px navigation bar, the
        // height is 196 dp × 3 = 588 + 126 = 714 px.
        val barDp = (if (miniVisible) 76 else 0) + 120
        return dpToPx(activity, barDp) + navBarHeight(activity)
    }

    /**
     * Bottom padding leaves room for the bars, then the stored gradient is matched to whether the
     * mini player is visible.
     */
    fun applyContentPadding(activity: Activity, content: View, miniPlayer: MiniPlayer) {
        val showing = miniPlayer.root.visibility == View.VISIBLE
        // 148 dp with the mini player showing, 76 dp without, plus the navigation bar height.
        val bottomDp = if (showing) 148 else 76
        content.setPadding(
            content.paddingLeft,
            content.paddingTop,
            content.paddingRight,
            dpToPx(activity, bottomDp) + navBarHeight(activity)
        )
        // clipToPadding is turned off so the content can scroll under the translucent bar instead
        // of stopping at its top.
        if (content is ViewGroup) content.clipToPadding = false
        // Returns early when no gradient was saved or the view has been collected.
        val view = gradientViews[activity]?.get() ?: return
        val lp = view.layoutParams
        val targetHeight = computeBarHeight(activity, showing)
        if (lp != null && lp.height != targetHeight) {
            lp.height = targetHeight
            view.layoutParams = lp
        }
    }

    // Añade padding superior al root para que el contenido no quede bajo la status bar.
    fun applyTopInset(activity: Activity) {
        // The offset found for a screen is reused for later calls on the same key, so the padding
        // is applied at once without waiting for layout.
        try {
            val root = findRootFrame(activity) ?: return
            val tab = tabIndexOf(activity)
            // Tab screens share the key "tab<n>", so every instance of a tab uses one offset.
            // Other screens use their class name.
            val key = if (tab >= 0) "tab$tab" else activity.javaClass.name
            val saved = savedScrolls[key]
            if (saved != null) {
                addTopPadding(root, saved)
                return
            }
            root.post {
                try {
                    val statusBar = statusBarHeight(activity)
                    if (statusBar > 0) {
                        val loc = IntArray(2)
                        root.getLocationOnScreen(loc)
                        // The offset is the part of the status bar that overlaps the root.
                        // Example: a status bar of 84 px with the root at y = 0 gives 84. A root
                        // that already starts below the status bar gives no padding.
                        val offset = statusBar - loc[1]
                        if (offset > 0) {
                            savedScrolls[key] = offset
                            addTopPadding(root, offset)
                        }
                    }
                } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
    }

    /**
     * Maps each tab Activity class to its index. Any other Activity gives -1, which makes the
     * callers skip tab-keyed data.
     */
    private fun tabIndexOf(activity: Activity): Int = when (activity) {
        is MainActivity -> TAB_HOME
        is YoutubeSearchActivity -> TAB_SEARCH
        is EscucharActivity -> TAB_LISTEN
        is RecommendationsActivity -> TAB_FOR_YOU
        is PlaylistsActivity -> TAB_PLAYLISTS
        else -> -1
    }

    /**
     * Makes the navigation bar transparent and lets the layout extend behind it. The light
     * navigation-bar icon flag is set for day themes and cleared for night themes. Any failure is
     * ignored.
     */
    fun applyImmersiveFlags(activity: Activity) {
        try {
            val w = activity.window
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            w.navigationBarColor = Color.TRANSPARENT
            // From Android Q on, the system would otherwise add a contrast scrim behind the
            // transparent bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) w.isNavigationBarContrastEnforced = false

            val palette = ThemeHelper.getPalette(activity)
            val decor = w.decorView
            @Suppress("DEPRECATION")
            var flags = decor.systemUiVisibility
            @Suppress("DEPRECATION")
            flags = flags or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            @Suppress("DEPRECATION")
            flags = if (palette.isNightTheme) {
                // Night theme clears only the light-icon bit and leaves every other flag as it
                // was.
                flags and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
            } else {
                flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }
            @Suppress("DEPRECATION")
            decor.systemUiVisibility = flags
        } catch (_: Exception) {}
    }

    /**
     * Vertical fade from the bar tint at alpha 217 at the bottom, through 92, to fully transparent
     * at the top.
     */
    fun createGradientView(activity: Activity): View {
        val tint = barTint(activity)
        val colors = intArrayOf(
            ThemeHelper.withAlpha(tint, 217),
            ThemeHelper.withAlpha(tint, 92),
            ThemeHelper.withAlpha(tint, 0)
        )
        return View(activity).apply {
            background = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors)
            // Not clickable, so touches on the faded area pass through to the content.
            isClickable = false; isFocusable = false
        }
    }

    // Busca el primer ScrollView de la jerarquía (recorrido en profundidad).
    private fun findScrollView(view: View): ScrollView? {
        // Depth-first, pre-order: returns the first ScrollView found, which may be a parent of
        // other scroll views.
        if (view is ScrollView) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                findScrollView(view.getChildAt(i))?.let { return it }
            }
        }
        return null
    }

    /**
     * Adds only the part of px that is not already applied to this view. Example: with 84 already
     * added, a request of 100 adds 16, and a request of 84 or less changes nothing.
     */
    private fun addTopPadding(view: View, px: Int) {
        val existing = paddingOffsets[view] ?: 0
        if (px <= existing) return
        view.setPadding(view.paddingLeft, view.paddingTop + (px - existing),
            view.paddingRight, view.paddingBottom)
        paddingOffsets[view] = px
    }

}

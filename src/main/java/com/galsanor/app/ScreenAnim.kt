package com.galsanor.app

import android.app.Activity
import android.view.View
import android.view.animation.PathInterpolator

/**
 * Transiciones de pantalla unificadas.
 *
 *  - forward / back: deslizamiento horizontal tipo stack.
 *  - rise / sink: emergencia vertical.
 *
 * En todas (salvo still) respeta la preferencia "Reducir animaciones".
 */
object ScreenAnim {

    /** Avanzar a una pantalla nueva. */
    fun forward(activity: Activity) {
        // When reduced, returns without overriding, so the default window transition is left in
        // place.
        if (Neon.animationsReduced(activity)) return
        activity.overridePendingTransition(R.anim.act_in, R.anim.act_out)
    }

    /** Volver atrás a una pantalla anterior. */
    fun back(activity: Activity) {
        if (Neon.animationsReduced(activity)) return
        activity.overridePendingTransition(R.anim.act_back_in, R.anim.act_back_out)
    }

    /** Sin animación. */
    fun still(activity: Activity) {
        // A zero pair disables the transition and is applied even when animations are not reduced.
        activity.overridePendingTransition(0, 0)
    }

    // ─── Transición INTERNA dentro de una pantalla (sin Activity) ────────────
    /*
     * Para navegación entre "páginas" de la misma Activity: en lugar de cambiar
     * VISIBLE/GONE en seco, se desliza el contenido hacia fuera y, cuando ya no
     * se ve, se ejecuta done(); después contentIn() lo vuelve a traer.
     *
     * toLeft=true → el contenido sale hacia la IZQUIERDA; false → hacia la DERECHA.
     * Si "reducir animaciones" está activo, ejecuta done() al instante.
     */
    fun contentOut(activity: Activity, view: View, toLeft: Boolean, done: () -> Unit) {
        // With reduced animations, done() runs synchronously and the view's translation and alpha
        // are left untouched.
        if (Neon.animationsReduced(activity)) { done(); return }
        // Converts 28 dp to pixels, for example 84 px at density 3.
        val dist = 28f * activity.resources.displayMetrics.density
        val out = if (toLeft) -dist else dist
        // withEndAction runs only if the animation ends normally, so a cancelled slide never calls
        // done().
        view.animate().translationX(out).alpha(0f).setDuration(180)
            .setInterpolator(PathInterpolator(0.4f, 0f, 0.2f, 1f))
            .withEndAction { done() }
            .start()
    }

    /** Entra el contenido (ya cambiado de sección) deslizándolo desde un lado. */
    fun contentIn(activity: Activity, view: View, fromLeft: Boolean) {
        // Nothing is reset here, which matches contentOut leaving the view unchanged when reduced.
        if (Neon.animationsReduced(activity)) return
        val dist = 28f * activity.resources.displayMetrics.density
        // The start offset must be set before animate(), or the view would appear at rest and then
        // jump.
        view.translationX = if (fromLeft) -dist else dist
        view.alpha = 0f
        // This is slightly longer than the 180 ms exit, with the same curve.
        view.animate().translationX(0f).alpha(1f).setDuration(230)
            .setInterpolator(PathInterpolator(0.4f, 0f, 0.2f, 1f))
            .start()
    }

    /** Sube desde abajo. */
    fun rise(activity: Activity) {
        if (Neon.animationsReduced(activity)) return
        activity.overridePendingTransition(R.anim.act_rise_in, R.anim.act_rise_out)
    }

    /** Baja hacia abajo. */
    fun sink(activity: Activity) {
        if (Neon.animationsReduced(activity)) return
        activity.overridePendingTransition(R.anim.act_sink_in, R.anim.act_sink_out)
    }

    /**
     * El destino entra deslizándose por la IZQUIERDA y la actual sale por la
     * DERECHA. Usa act_in_from_left / act_out_to_right.
     * Respeta "reducir animaciones".
     */
    fun enterFromLeft(activity: Activity) {
        if (Neon.animationsReduced(activity)) return
        activity.overridePendingTransition(R.anim.act_in_from_left, R.anim.act_out_to_right)
    }

    /**
     * Entrada tipo "página nueva": aparece desde la DERECHA en pantalla completa
     * y la actual sale por la IZQUIERDA. Usa act_in_from_right_full / act_out_to_left.
     * Respeta "reducir animaciones".
     */
    fun enterFromRight(activity: Activity) {
        if (Neon.animationsReduced(activity)) return
        activity.overridePendingTransition(R.anim.act_in_from_right_full, R.anim.act_out_to_left)
    }

    /**
     * La actual sale por la DERECHA y entra la anterior deslizándose por la
     * IZQUIERDA. Reutiliza act_in_from_left / act_out_to_right.
     * Respeta "reducir animaciones".
     */
    fun exitToRight(activity: Activity) {
        if (Neon.animationsReduced(activity)) return
        // This is the same pair as enterFromLeft; both names exist so call sites read by
        // direction.
        activity.overridePendingTransition(R.anim.act_in_from_left, R.anim.act_out_to_right)
    }

    /**
     * La actual sale por la IZQUIERDA y la otra entra desde la DERECHA.
     * Usa act_in_from_right_full / act_out_to_left.
     * Respeta "reducir animaciones".
     */
    fun exitToLeft(activity: Activity) {
        if (Neon.animationsReduced(activity)) return
        // This is the same pair as enterFromRight.
        activity.overridePendingTransition(R.anim.act_in_from_right_full, R.anim.act_out_to_left)
    }

    var mainReturnFrom: Int = 0
}

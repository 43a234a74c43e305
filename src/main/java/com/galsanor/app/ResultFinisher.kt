/*
 * When invoked, records the captured value in the summary, labels the outcome and returns the
 * intent as an OK result. It then schedules the activity to close 1.2 seconds later.
 */
package com.galsanor.app

import android.content.Intent
import kotlin.jvm.internal.Ref

internal class ResultFinisher(private val activity: WebResolverActivity, private val ref: Ref.ObjectRef<String>, private val intent: Intent) : () -> Boolean {
    companion object {
        private fun finishIfActive(activity: WebResolverActivity) {
            if (!activity.isFinishing) {
                activity.finish()
            }
        }
    }

    override operator fun invoke(): Boolean {
        WebResolverActivity.updateSummary(activity, "captured", ref.element)
        // The reason depends only on whether the intent carries an audioUrl extra.
        val reason: String = if (intent.getStringExtra("audioUrl") != null) "par encontrado" else "progresivo"
        WebResolverActivity.setReasonCode(activity, reason)
        activity.setResult(-1, intent)
        return WebResolverActivity.getMainHandler(activity).postDelayed({ finishIfActive(activity) }, 1200)
    }
}

/*
 * Runnable that, when run, hands its captured layout, view, activity, podcasts, flags and seen-id
 * set to PodcastsActivity.addCardRow.
 */
package com.galsanor.app

import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class PodcastsLaunchTask(
    val layout: LinearLayout,
    val view: View,
    val activity: PodcastsActivity,
    val items: List<Podcast>,
    val flag: Boolean,
    val podcastItem: ThemeHelper.ThemeColors,
    val firstFlag: Ref.BooleanRef,
    val secondFlag: Ref.BooleanRef,
    val seenIds: HashSet<String>
) : Runnable {
    /**
     * The BooleanRef flags and seenIds are shared objects, so changes addCardRow makes are seen by
     * the task's creator.
     */
    override fun run() {
        PodcastsActivity.addCardRow(layout, view, activity, items, flag, podcastItem, firstFlag, secondFlag, seenIds)
    }
}

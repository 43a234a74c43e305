/*
 * Receives how many tracks a queue extension added. If any were added and the dialog is still
 * open, it reloads rows from the live queue, refreshes the adapter and rewrites the position
 * label.
 */
package com.galsanor.app

import android.app.Dialog
import android.widget.ListView
import android.widget.TextView

class QueueExtendedCallback(
    private val dialog: Dialog,
    private val rows: MutableList<MusicService.TrackItem>,
    private val list: ListView,
    private val countView: TextView
) : (Int) -> Unit {
                        override fun invoke(added: Int) {
                            if (added > 0 && dialog.isShowing) {
                                val now = MusicService.queueSnapshot()
                                rows.clear(); rows.addAll(now)
                                (list.adapter as? AudioPlayerActivity.QueueAdapter)?.notifyDataSetChanged()
                                countView.text = "${MusicService.queueIndexNow() + 1} de ${now.size}"
                            }
                        }
                    }

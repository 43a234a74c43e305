/*
 * Requests a queue extension from MusicService when the list nears its end. It passes a
 * QueueExtendedCallback that later refreshes the dialog.
 */
package com.galsanor.app

import android.app.Dialog
import android.widget.AbsListView
import android.widget.ListView
import android.widget.TextView

class QueueScrollListener(
    private val dialog: Dialog,
    private val rows: MutableList<MusicService.TrackItem>,
    private val list: ListView,
    private val countView: TextView
) : AbsListView.OnScrollListener {
                        override fun onScrollStateChanged(view: AbsListView?, state: Int) {}
                        override fun onScroll(view: AbsListView?, first: Int, visible: Int, total: Int) {
                            // "Near the end" means within three rows of the end. With total 50,
                            // first 40 and visible 7, 47 is not below 47, so it triggers.
                            if (total <= 0 || first + visible < total - 3) return
                            MusicService.extendQueue(QueueExtendedCallback(
                                dialog, rows, list, countView
                            ))
                        }
                    }

/*
 * Self-rescheduling task that runs every 1.5 s while the queue dialog is showing. It copies the
 * live MusicService queue into the shared rows list, updates the "position de total" label, and
 * animates a loading message while the queue is being built. It refreshes the adapter once
 * whenever the number of ready rows changes. tickCount and lastReadyCount are Ref holders owned by
 * the creator, so their values persist between runs. The caller posts the first run on dotHandler,
 * and each run posts the next.
 */
package com.galsanor.app

import android.app.Dialog
import android.os.Handler
import android.view.View
import android.widget.ListView
import android.widget.TextView
import kotlin.jvm.internal.Ref

class QueueDotTicker(
    private val dialog: Dialog,
    private val tickCount: Ref.IntRef,
    private val rows: MutableList<MusicService.TrackItem>,
    private val list: ListView,
    private val countView: TextView,
    private val loadingView: TextView,
    private val lastReadyCount: Ref.IntRef,
    private val dotHandler: Handler,
    private val activity: AudioPlayerActivity
) : Runnable {
                        override fun run() {
                            // Returning here without reposting ends the loop once the dialog is
                            // dismissed.
                            if (!dialog.isShowing) return
                            tickCount.element++
                            // Sincroniza la lista con la cola viva.
                            val nowQ = MusicService.queueSnapshot()
                            // Rows are replaced only when the live queue or its position differs
                            // from the shown one.
                            val posText = "${MusicService.queueIndexNow() + 1} de ${nowQ.size}"
                            if (nowQ != rows || countView.text.toString() != posText) {
                                rows.clear(); rows.addAll(nowQ)
                                (list.adapter as? AudioPlayerActivity.QueueAdapter)
                                    ?.notifyDataSetChanged()
                                countView.text = posText
                            }
                            // Indicador "Cargando más canciones..." con puntos
                            // animados mientras se construye la cola.
                            val building = MusicService.isBuildingQueue()
                            if (building) {
                                // tickCount % 3 cycles through 0, 1 and 2, giving one to three
                                // dots. For example, tick 4 gives 4 % 3 = 1, so two dots.
                                val dots = ".".repeat((tickCount.element % 3) + 1)
                                loadingView.text = "Cargando más canciones$dots"
                                loadingView.visibility = View.VISIBLE
                            } else if (loadingView.visibility == View.VISIBLE) {
                                loadingView.visibility = View.GONE
                            }
                            // Un único refresh de la lista cuando cambia la
                            // cantidad de canciones listas (no en cada tick).
                            val ready = rows.count {
                                val pg = it.uri.toString()
                                // Non-http URIs count as ready. Remote ones count only when
                                // StreamFileCache.headFor returns non-null.
                                !pg.startsWith("http") || StreamFileCache.headFor(activity, pg) != null
                            }
                            if (ready != lastReadyCount.element) {
                                lastReadyCount.element = ready
                                (list.adapter as? AudioPlayerActivity.QueueAdapter)?.notifyDataSetChanged()
                            }
                            // Reposting this same instance keeps the shared state and stops at the
                            // isShowing check.
                            dotHandler.postDelayed(this, 1500L)
                        }
                    }

package com.galsanor.app

import kotlin.jvm.internal.Ref

/** Conversion progress callback: publishes the progress and refreshes the foreground
 *  notification at most once per second. */
internal class ConvertProgressNotifier(
    private val job: DownloadService.Job,
    private val service: DownloadService,
    private val lastConvNotif: Ref.LongRef,
) : (Int) -> Unit {
    override fun invoke(pct: Int) {
        job.convertProgress = pct
        service.publish(job, DownloadCenter.Status.DOWNLOADING, null)
        val now = System.currentTimeMillis()
        // Progress is published on every call, but the notification refresh is throttled to once
        // per second.
        if (now - lastConvNotif.element >= 1_000L) {
            // The Ref is shared across calls, so the throttle persists between invocations.
            lastConvNotif.element = now
            service.refreshForeground(true)
        }
    }
}

/*
 * Abort predicate: returns true once the wrapped job is cancelled.
 */
package com.galsanor.app

internal class ConvertAbortCheck(private val job: DownloadService.Job) : () -> Boolean {
    override fun invoke(): Boolean = job.cancelled
}

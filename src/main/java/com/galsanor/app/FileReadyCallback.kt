/*
 * Adapts a file-ready callback into a function that stores the given file on the activity.
 */
package com.galsanor.app

import java.io.File

internal class FileReadyCallback(private val activity: WebResolverActivity) : (File) -> Unit {
    fun onFileReady(it: File) {
        WebResolverActivity.setOutputFile(activity, it)
    }

    override fun invoke(it: File) {
        onFileReady(it)
    }
}

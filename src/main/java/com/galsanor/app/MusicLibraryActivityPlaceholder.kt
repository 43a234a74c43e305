package com.galsanor.app

import android.app.Activity

/**
 * Placeholder (not yet written): MusicLibraryActivity.kt stays out of the build until issue #12
 * brings it in; that issue deletes this file.
 */
class MusicLibraryActivity : Activity()

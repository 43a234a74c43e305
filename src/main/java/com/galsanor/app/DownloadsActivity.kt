package com.galsanor.app

import android.app.Activity

/** Placeholder (not yet written): issue #9 writes this screen. */
class DownloadsActivity : Activity()

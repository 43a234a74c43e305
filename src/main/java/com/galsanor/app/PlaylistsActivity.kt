package com.galsanor.app

import android.app.Activity

/** Placeholder (not yet written): issue #10 writes this screen. */
class PlaylistsActivity : Activity()

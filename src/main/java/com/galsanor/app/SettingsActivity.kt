package com.galsanor.app

import android.app.Activity

/** Placeholder (not yet written): issue #7 writes this screen. */
class SettingsActivity : Activity()

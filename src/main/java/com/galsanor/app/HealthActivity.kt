package com.galsanor.app

import android.app.Activity

/** Placeholder (not yet written): issue #12 writes this screen. */
class HealthActivity : Activity()

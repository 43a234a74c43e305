package com.galsanor.app

/** One option entry: key, icon resource, label and click action. */
class OptDef(val key: String, val iconRes: Int, val label: String, val action: () -> Unit)

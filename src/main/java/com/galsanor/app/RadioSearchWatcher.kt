/*
 * Acts only after each edit is applied; the before and during callbacks do nothing.
 */
package com.galsanor.app

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageButton

/** Muestra el botón de borrar solo con texto y refresca las sugerencias. */
internal class RadioSearchWatcher(
    private val clearSearchBtn: ImageButton,
    private val activity: RadioActivity
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        clearSearchBtn.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
        // A null Editable is passed on as an empty query.
        activity.showSuggestions(s?.toString().orEmpty())
    }
}

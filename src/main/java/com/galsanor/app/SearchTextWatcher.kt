/*
 * After every edit to the search box, shows the clear button only when text is present and asks
 * the activity for suggestions. A null value is passed as an empty string.
 */
package com.galsanor.app

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageButton

internal class SearchTextWatcher(
    private val btnClear: ImageButton,
    private val activity: RadioActivity
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        btnClear.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
        activity.showSuggestionsFor(s?.toString() ?: "")
    }

    override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
    override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
}

/*
 * Watches the search field, toggles its clear button and debounces suggestion lookups through the
 * activity's shared handler. Each edit cancels the Runnable kept in activity.suggestPending and,
 * for trimmed queries of two or more characters, posts a new one 220 ms later. That Runnable bumps
 * activity.mainSuggestGen and calls YtSuggestions.fetch, whose callback rebuilds mainSuggestBox
 * only while generation, activity state and field text still match.
 */
package com.galsanor.app

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Inline autosuggest under the main YouTube-search field. Debounces input and shows
 * live suggestions once the query has at least two characters; tapping a suggestion
 * opens the YouTube search screen with it.
 */
class SuggestTextWatcher(
    private val ytClear: ImageButton,
    private val activity: MainActivity,
    private val mainSuggestBox: LinearLayout,
    private val ytInput: EditText,
    private val pal: Neon.Palette
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // Null text becomes an empty string, and trimming makes whitespace-only input count as
        // empty, so "  " hides the clear button.
        val q = s?.toString()?.trim().orEmpty()
        ytClear.visibility = if (q.isEmpty()) View.GONE else View.VISIBLE
        // Cancelling before the length check means even short input stops an older lookup from
        // firing; only an edit followed by 220 ms of quiet runs.
        activity.suggestPending?.let { activity.suggestHandler.removeCallbacks(it) }
        // For example "a" clears and hides the list, while "ab" schedules a lookup.
        if (q.length < 2) {
            mainSuggestBox.removeAllViews()
            mainSuggestBox.visibility = View.GONE
            return
        }
        val r = Runnable {
            // The generation counter lets answers to older requests be dropped.
            activity.mainSuggestGen += 1
            val gen = activity.mainSuggestGen
            YtSuggestions.fetch(q) { found ->
                if (gen != activity.mainSuggestGen) return@fetch
                // No views are touched once the activity is finishing or destroyed.
                if (activity.isFinishing || activity.isDestroyed) return@fetch
                // Catches edits that bumped no generation, such as text cut back under two
                // characters after the request left.
                if (ytInput.text?.toString()?.trim() != q) return@fetch
                // Old rows go before the empty check, so an empty answer never leaves stale
                // suggestions showing.
                mainSuggestBox.removeAllViews()
                if (found.isEmpty()) { mainSuggestBox.visibility = View.GONE; return@fetch }
                for (sug in found) {
                    val row = LinearLayout(activity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        isClickable = true
                        isFocusable = true
                        setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10))
                    }
                    row.addView(ImageView(activity).apply {
                        setImageResource(R.drawable.ic_search)
                        setColorFilter(pal.textSecondary)
                        layoutParams = LinearLayout.LayoutParams(activity.dp(17), activity.dp(17))
                    })
                    row.addView(TextView(activity).apply {
                        text = sug; textSize = 13.5f; setTextColor(pal.textPrimary); maxLines = 1
                        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                            marginStart = activity.dp(10)
                        }
                    })
                    // Tapping hides the list and hands the suggestion to YoutubeSearchActivity as
                    // the yt_query extra.
                    row.setOnClickListener {
                        mainSuggestBox.visibility = View.GONE
                        val i = Intent(activity, YoutubeSearchActivity::class.java).apply {
                            putExtra("yt_query", sug)
                        }
                        activity.startActivity(i)
                        ScreenAnim.forward(activity)
                    }
                    mainSuggestBox.addView(row)
                }
                mainSuggestBox.visibility = View.VISIBLE
            }
        }
        // Kept on the activity so the next edit can cancel it.
        activity.suggestPending = r
        activity.suggestHandler.postDelayed(r, 220)
    }
}

/*
 * Maps a LyricLine to its lyricText, for use where a CharSequence per line is needed.
 */
package com.galsanor.app

import lyrics.LyricLine

internal object SubtitleMapper : (LyricLine) -> CharSequence { override fun invoke(it: LyricLine) = it.lyricText }

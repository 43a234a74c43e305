package lyrics

/** Una línea de letra (SubtitleMapper): la de LyricsStore, con su tiempo y su texto. */
typealias LyricLine = com.galsanor.app.LyricsStore.Line

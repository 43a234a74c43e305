package com.galsanor.app

import java.util.Comparator

class ScanLibraryThenByComparator<T>(private val previous: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val prevResult = previous.compare(a, b)
        return if (prevResult != 0) prevResult else {
            // Ties fall back to ascending, case-insensitive name. Anything that is not a Folder
            // throws ClassCastException.
            val aName = (a as MusicLibraryActivity.Folder).name.lowercase()
            val bName = (b as MusicLibraryActivity.Folder).name.lowercase()
            compareValues(aName, bName)
        }
    }
}

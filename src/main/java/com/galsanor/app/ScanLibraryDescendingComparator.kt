package com.galsanor.app

import java.util.Comparator

class ScanLibraryDescendingComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val b2 = b as MusicLibraryActivity.Folder
        val bGalsanor = b2.path.contains("Galsanor") || b2.path.contains("ATDown")
        val a2 = a as MusicLibraryActivity.Folder
        val aGalsanor = a2.path.contains("Galsanor") || a2.path.contains("ATDown")
        // Folders whose path contains "Galsanor" or "ATDown" sort before all others.
        return compareValues(bGalsanor, aGalsanor) // true > false para descendente
    }
}

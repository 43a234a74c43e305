/*
 * Orders pairs by their Int count, highest first; equal counts compare equal.
 */
package com.galsanor.app

import java.util.Comparator

internal class HeardCountDescComparator : Comparator<Pair<String, Int>> {
        override fun compare(a: Pair<String, Int>, b: Pair<String, Int>) = b.second.compareTo(a.second)
    }

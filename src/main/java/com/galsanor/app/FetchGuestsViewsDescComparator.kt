/*
 * Sorts stream items by fetchGuestsViewsOf, highest first, because b's value is passed to
 * compareValues before a's.
 */
package com.galsanor.app

import kotlin.comparisons.compareValues
import org.schabi.newpipe.extractor.stream.StreamInfoItem

internal class FetchGuestsViewsDescComparator<T> : Comparator<StreamInfoItem> {
    override fun compare(a: StreamInfoItem, b: StreamInfoItem) = compareValues(fetchGuestsViewsOf(b), fetchGuestsViewsOf(a))
}

/*
 * Sorts ErrHit entries by count, highest first; a null entry throws on the non-null assertion.
 */
package com.galsanor.app

import kotlin.comparisons.compareValues

class ErrHitCountDescending : Comparator<HealthActivity.ErrHit?> {
	override fun compare(a: HealthActivity.ErrHit?, b: HealthActivity.ErrHit?): Int {
		return compareValues<Int>(b!!.count, a!!.count)
	}
}

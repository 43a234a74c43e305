/*
 * Wraps another ErrHit comparator and breaks its ties by comparing code in ascending order.
 * Wrapping ErrHitCountDescending gives equal counts ordered by code.
 */
package com.galsanor.app

import kotlin.comparisons.compareValues

class ErrHitThenByCode(private val comparator: Comparator<HealthActivity.ErrHit?>) : Comparator<HealthActivity.ErrHit?> {
	override fun compare(a: HealthActivity.ErrHit?, b: HealthActivity.ErrHit?): Int {
		val previousCompare = comparator.compare(a, b)
		return if (previousCompare != 0) previousCompare else compareValues(a!!.code, b!!.code)
	}
}

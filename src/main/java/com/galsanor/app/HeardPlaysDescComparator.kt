/*
 * Orders JSON objects by their "p" count, highest first; a missing "p" counts as 1.
 */
package com.galsanor.app

import java.util.Comparator

import org.json.JSONObject

internal class HeardPlaysDescComparator : Comparator<JSONObject> {
    override fun compare(a: org.json.JSONObject, b: org.json.JSONObject) = b.optInt("p", 1).compareTo(a.optInt("p", 1))
}

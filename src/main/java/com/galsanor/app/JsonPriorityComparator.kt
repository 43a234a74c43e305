/*
 * Orders JSON objects by their "p" field, highest first; a missing or non-integer field counts as
 * 1.
 */
package com.galsanor.app

import org.json.JSONObject

internal class JsonPriorityComparator : Comparator<JSONObject> {
    override fun compare(x: JSONObject, y: JSONObject): Int {
        val px = x.optInt("p", 1)
        val py = y.optInt("p", 1)
        return py.compareTo(px)
    }
}

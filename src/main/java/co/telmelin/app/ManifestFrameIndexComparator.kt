/*
 * Orders JSON manifest entries by their integer frame_index, ascending.
 */
package co.telmelin.app

import java.util.Comparator

import kotlin.comparisons.compareValues

import org.json.JSONObject

class ManifestFrameIndexComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        // optInt gives 0 for a missing or non-numeric field, so such entries sort as index zero.
        return compareValues(a.optInt("frame_index"), b.optInt("frame_index"))
    }
}

/*
 * Orders maps by their altitudeFt number, highest first; a missing or non-numeric value throws.
 */
package co.telmelin.app

internal class AltitudeDescendingComparator : Comparator<Map<String, Any?>> {
	override fun compare(
		a: Map<String, Any?>,
		b: Map<String, Any?>,
	): Int {
		return compareValues((b["altitudeFt"] as Number).toDouble(), (a["altitudeFt"] as Number).toDouble())
	}
}

package co.telmelin.app

internal class AltitudeDescendingComparator<T> : Comparator<T> {
	override fun compare(
		a: T,
		b: T,
	): Int {
		val aMap = a as Map<String, Any?>
		val bMap = b as Map<String, Any?>
		// Passing b before a sorts highest altitudeFt first; a missing or non-numeric value
		// throws.
		return compareValues((bMap["altitudeFt"] as Number).toDouble(), (aMap["altitudeFt"] as Number).toDouble())
	}
}

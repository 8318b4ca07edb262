/*
 * Mutable holder for coordinates, colour channels, a hit count and a last-seen frame, all zero by
 * default.
 */
package co.telmelin.app

data class ConstructionBlockAggregate(
    var wx: Float = 0f,
    var wy: Float = 0f,
    var wz: Float = 0f,
    var red: Float = 0f,
    var green: Float = 0f,
    var blue: Float = 0f,
    var hits: Int = 0,
    var lastSeenFrame: Int = 0
)

/*
 * Copies a Rect's four fields into vars; build makes a new Rect from them.
 */
package co.evrivik.tracker.internal

/**
 * A mutable copy of a [Rect]; [build] gives the Rect it now holds.
 */
class RectBuilder(rect: Rect) {
    var x = rect.x
    var y = rect.y
    var width = rect.width
    var height = rect.height

    fun build() = Rect(x, y, width, height)
}

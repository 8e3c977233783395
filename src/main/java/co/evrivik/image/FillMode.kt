/*
 * Enumerates the fill modes; no behavior is attached to the constants here.
 */
package co.evrivik.image

enum class FillMode {
    Stretch,
    Zoom,
    Shrink,
}

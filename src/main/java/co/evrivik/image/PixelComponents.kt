/*
 * Names pixel channel layouts, each with its channel count, visible only within the module.
 */
package co.evrivik.image

enum class PixelComponents(internal val count: Int) {
    R(1),
    RG(2),
    RGBA(4);
}

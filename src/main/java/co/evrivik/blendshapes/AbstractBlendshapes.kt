/*
 * A vector of float weights where each element is labelled by the name at the same position in
 * names. Subclasses supply a factory that takes names, so results built through the Vector base
 * keep their labels and concrete type. The companion helpers build the element array from a
 * name-to-weight map or from parallel index and weight lists.
 */
package co.evrivik.blendshapes

import co.evrivik.functional.flazy
import co.evrivik.logging.Logger
import co.evrivik.logging.error
import co.evrivik.math.Vector
import co.evrivik.math.toNumArray

abstract class AbstractBlendshapes<T: AbstractBlendshapes<T>> protected constructor(
    val names: List<String>,
    elements: FloatArray
) : Vector<T>(elements) {

    val blendshapes: Map<String, Float> by flazy {
        // Pairs each name with the element at the same index. If a name repeats, the later index's
        // weight wins.
        names.indices.map {Pair(names[it], elements[it])}.toMap()
    }

    /**
     * Passes this instance's names through, so derived vectors keep the same labels.
     */
    override fun factory(elements: FloatArray) = factory(elements, names)

    abstract protected fun factory(elements: FloatArray, names: List<String>): T

    protected companion object {
        fun elements(names: List<String>, blendshapes: Map<String, Float>, default: Float) : FloatArray {
            // For example, names [a, b], map {a: 0.5} and default 0 give [0.5, 0]. Map keys not in
            // names are ignored.
            return names.map {blendshapes[it] ?: default}.toNumArray()
        }

        fun elements(
            names: List<String>,
            indices: Iterable<Int>,
            weights: Iterable<Float>
        ) : FloatArray {
            // Starts from zeros, so names with no index stay 0. zip stops at the shorter list, and
            // a repeated index keeps its last weight.
            return FloatArray(names.size).apply {
                indices.zip(weights).forEach { (index, weight) ->
                    if (index in 0 until names.size) {
                        set(index, weight)
                    } else {
                        // An out-of-range index is logged and skipped, not thrown.
                        Logger.error("Blendshape index $index out of bounds for ${names.size} names $names")
                    }
                }
            }
        }
    }
}

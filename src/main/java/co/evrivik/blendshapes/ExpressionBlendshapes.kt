/*
 * A blendshape vector whose labels are always EXPRESSION_BLENDSHAPES. Callers give a
 * name-to-weight map, and names missing from it get the default, which is 0.
 */
package co.evrivik.blendshapes

class ExpressionBlendshapes private constructor(
    names: List<String>,
    elements: FloatArray
) : AbstractBlendshapes<ExpressionBlendshapes>(names, elements) {

    /**
     * Turns the map into an array ordered by names.
     */
    private constructor(names: List<String>, blendshapes: Map<String, Float>, default: Float) :
            this(names, elements(names, blendshapes, default))

    constructor(blendshapes: Map<String, Float>, default: Float = 0F) :
            this(EXPRESSION_BLENDSHAPES, blendshapes, default)

    /**
     * Reuses the given names, so vector results keep their labels.
     */
    override fun factory(elements: FloatArray, names: List<String>) : ExpressionBlendshapes {
        return ExpressionBlendshapes(names, elements)
    }
}

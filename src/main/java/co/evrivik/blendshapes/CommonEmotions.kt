/*
 * Holds preset facial expressions as maps from blendshape names to weights. Most entries are
 * matched _L/_R pairs with equal weights. These maps fit the map constructor of
 * ExpressionBlendshapes, which fills any unlisted name with its default.
 */
package co.evrivik.blendshapes

object CommonEmotions {
    /**
     * The smile weights of 1.2 are above 1.0.
     */
    val HAPPY = mapOf(
        "mouthSmile_L" to 1.2F,
        "mouthSmile_R" to 1.2F,
        "eyeSquint_L" to 0.3F,
        "eyeSquint_R" to 0.3F,
        "mouthUpperUp_L" to 0.6F,
        "mouthUpperUp_R" to 0.6F,
        "mouthLowerDown_L" to 0.6F,
        "mouthLowerDown_R" to 0.6F,
    )


    val SAD = mapOf(
        "mouthFrown_L" to 1F,
        "mouthFrown_R" to 1F,
        "browInnerUp_L" to 0.5F,
        "browInnerUp_R" to 0.5F,
        "eyeWide_L" to 0.5F,
        "eyeWide_R" to 0.5F,
    )

    val ANGRY = mapOf(
        "browDown_L" to 1F,
        "browDown_R" to 1F,
        "eyeSquint_L" to 1F,
        "eyeSquint_R" to 1F,
        "mouthUpperUp_L" to 1F,
        "mouthUpperUp_R" to 1F,
        "mouthLowerDown_L" to 0.5F,
        "mouthLowerDown_R" to 0.5F,
        "noseSneer_L" to 1F,
        "noseSneer_R" to 1F,
    )

    /**
     * Uses ANGRY's brow, squint and sneer weights but swaps the raised lip for a smile and a
     * slight jaw opening.
     */
    val VICIOUS = mapOf(
        "browDown_L" to 1F,
        "browDown_R" to 1F,
        "eyeSquint_L" to 1F,
        "eyeSquint_R" to 1F,
        "mouthSmile_L" to 1.0F,
        "mouthSmile_R" to 1.0F,
        "jawOpen" to 0.15F,
        "noseSneer_L" to 1F,
        "noseSneer_R" to 1F,
    )

    val SURPRISED = mapOf(
        "eyeWide_L" to 1F,
        "eyeWide_R" to 1F,
        "browInnerUp_L" to 1F,
        "browInnerUp_R" to 1F,
        "jawOpen" to 1F,
    )

    /**
     * Close to SURPRISED, with less eye widening, a small jaw opening and a slight frown added.
     */
    val SCARED = mapOf(
        "eyeWide_L" to 0.9F,
        "eyeWide_R" to 0.9F,
        "browInnerUp_L" to 1F,
        "browInnerUp_R" to 1F,
        "mouthFrown_L" to 0.3F,
        "mouthFrown_R" to 0.3F,
        "jawOpen" to 0.1F,
    )
}

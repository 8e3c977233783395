/*
 * Samples a value at any time from key frames sorted once by time, blending the two keys around
 * that time through the transition and holding the end values outside their range; empty key
 * frames make construction throw.
 */
package co.evrivik.math

class SimpleAnimator<T : Vec<T>>(
    keyFrames: Iterable<Animator.Key<T>>,
    val transition: (Float) -> Float = linearTransition
) : Animator<T> {

    private val keyFrames = keyFrames.sortedBy { it.time }
    private val first = this.keyFrames.first()
    private val last = this.keyFrames.last()

    override fun frame(time: Float): T {
        if (time <= first.time) return first.value
        if (time >= last.time) return last.value

        val i = keyFrames.binarySearchInterval { it.time - time <= 0f }
        val key = keyFrames[i]
        // Each branch pairs key with the neighbour on time's other side; with an identity
        // transition, keys at 0 and 2 and time 0.5 weight the later value 0.25.
        return if (time < key.time) {
            val key1 = keyFrames[i - 1]
            val t = transition((key.time - time) / (key.time - key1.time))
            key1.value * t + key.value * (1 - t)
        } else {
            val key1 = keyFrames[i + 1]
            val t = transition((time - key.time) / (key1.time - key.time))
            key1.value * t + key.value * (1 - t)
        }
    }

    override fun finished(time: Float): Boolean {
        return time > last.time
    }
}

package co.evrivik.math

/**
 * Key.time may be a per-segment duration; cumulative() turns such durations into absolute times.
 */
interface Animator<out T> {
    /**
     * A single segment of animation
     */
    class Key<out T> (
        val time: Float,
        val value: T)

    /**
     * Calculate value of a given animation frame.
     */
    fun frame(time: Float): T

    /**
     * Check if the animation is done at a given time
     */
    fun finished(time: Float): Boolean
}

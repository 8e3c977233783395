package co.evrivik.math

class ConfigurableAnimator<out T>(
    keyFrames: Iterable<Animator.Key<T>>,
    private val numberOfRuns: Int,
    private val interpolator: (Float, T, T, Animator.Key<T>?, Animator.Key<T>?) -> T
) : Animator<T> {

    /**
     * Keyframes are sorted by time. first() below throws if no keyframes are given.
     */
    private val keyFrames : List<Animator.Key<T>> = keyFrames.sortedBy { it.time }
    /**
     * For each run of three keyframes, this holds the earlier gap divided by the later gap, paired
     * with the first value. Example: times 0, 1, 3 give 1 / 2 = 0.5.
     */
    private val previous : List<Animator.Key<T>> = this.keyFrames.windowed(3) { k ->
        Animator.Key((k[1].time - k[0].time) / (k[2].time - k[1].time), k[0].value)
    }

    /**
     * Later gap divided by earlier gap, paired with the third value. Example: times 0, 1, 3 give 2
     * / 1 = 2.
     */
    private val following : List<Animator.Key<T>> = this.keyFrames.windowed(3) { k ->
        Animator.Key((k[2].time - k[1].time) / (k[1].time - k[0].time), k[2].value)
    }

    private val first : Animator.Key<T> = this.keyFrames.first()
    private val last : Animator.Key<T> = this.keyFrames.last()

    override fun frame(time: Float) : T = when {

        // If only a single keyframe is specified, stay there forever.
        keyFrames.size < 2 -> first.value

        // Keep the first keyframe values before the animation start.
        time <= first.time -> first.value

        // Loop the animation, or keep the last keyframe value once all runs are done.
        time > last.time -> {
            when {
                // A run count below 1 loops forever. Example: last.time 2, time 5 plays frame(1).
                numberOfRuns < 1 -> frame(time % last.time)
                // Example: 3 runs with last.time 2 loop until time 6, then hold the last value.
                time < numberOfRuns * last.time -> frame(time % last.time)
                else -> last.value
            }
        }
        else -> {

            // A binary search is performed to find the relevant keyframe data.
            val interval = keyFrames.binarySearchInterval { it.time - time <= 0 }

            when {
                time < keyFrames[interval].time -> {
                    val a = keyFrames[interval - 1]
                    val b = keyFrames[interval]

                    // Find the relative time between keyframes.
                    val t = (time - a.time) / (b.time - a.time)

                    // If available, get the keyframe near the previous one, to use its derivative.
                    val p = if (previous.isEmpty() || interval <= 1) null else previous[interval - 2]
                    val f = if (following.isEmpty() || interval >= keyFrames.lastIndex) null else following[interval - 1]

                    interpolator(t, a.value, b.value, p, f)
                }

                else -> {
                    val a = keyFrames[interval]
                    val b = keyFrames[interval + 1]

                    // Find the relative time between keyframes.
                    val t = (time - a.time) / (b.time - a.time)

                    // If available, get the keyframe near the previous one, to use its derivative.
                    val p = if (previous.isEmpty() || interval <= 0) null else previous[interval - 1]
                    val f = if (following.isEmpty() || interval >= keyFrames.lastIndex - 1) null else following[interval]

                    interpolator(t, a.value, b.value, p, f)
                }
            }
        }
    }

    /**
     * Never true when numberOfRuns is 0 or negative, matching the endless looping in frame.
     */
    override fun finished(time: Float) = numberOfRuns > 0 && time > numberOfRuns * last.time
}

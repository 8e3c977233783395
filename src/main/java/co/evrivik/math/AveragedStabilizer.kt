/*
 * Averages several stabilizers: each new value goes to all of them, and their outputs are
 * combined.
 */
package co.evrivik.math

class AveragedStabilizer<T : Vec<T>>(
        private val stabilizers: List<Stabilizer<T>>
) : Stabilizer<T> {

    /**
     * Calculates simple arithmetic mean of several stabilizers
     */
    override fun stabilize(newValue: T): Pair<Stabilizer<T>, T> {
        var result = newValue.zero()
        val newStabilizers = mutableListOf<Stabilizer<T>>()

        stabilizers.forEach { stabilizer ->
            val (newStabilizer, stabilized) = stabilizer.stabilize(newValue)
            newStabilizers.add(newStabilizer)
            result += stabilized
        }

        // Returns a new averager over the successor stabilizers, plus the mean; for example,
        // outputs 2 and 4 give 3.
        return Pair(
                AveragedStabilizer(newStabilizers),
                result * (1f / stabilizers.size)
        )
    }
}

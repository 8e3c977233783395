package co.evrivik.math

/**
 * Stabilizers run in list order, each receiving the previous one's output. An empty chain returns
 * the input unchanged.
 */
class ChainedStabilizer<T: Vec<T>>(private val stabilizers: List<Stabilizer<T>>) : Stabilizer<T> {

    // Feeds the value through each stabilizer in turn, collecting the updated stabilizers
    override fun stabilize(newValue: T): Pair<Stabilizer<T>, T> {
        var value = newValue
        val newStabilizers = stabilizers.map { stabilizer ->
            stabilizer.stabilize(value).let { (newStabilizer, stabilizedValue) ->
                value = stabilizedValue
                newStabilizer
            }
        }
        // The updated stabilizers form a new chain, and this one is left as it was.
        return ChainedStabilizer(newStabilizers) to value
    }


}

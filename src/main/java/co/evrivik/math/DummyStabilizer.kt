package co.evrivik.math

/**
 * Represents an Identity stabilizer. No smoothing will be applied.
 */
class DummyStabilizer<T : Vec<T>> : Stabilizer<T> {
    /**
     * Returns itself unchanged, so every value passes straight through.
     */
    override fun stabilize(newValue: T): Pair<Stabilizer<T>, T> {
        return Pair(this, newValue)
    }
}

package co.evrivik.math

/** Smoothes the input value. Returns the smoothed value and a new stabilizer. */
interface Stabilizer<T : Vec<T>> {
    /**
     * Callers must pass the returned stabilizer with the next sample; this one is not updated.
     */
    fun stabilize(newValue: T): Pair<Stabilizer<T>, T>
}

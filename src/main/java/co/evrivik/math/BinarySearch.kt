package co.evrivik.math

/**
 * Given a sorted list running prefix from index 0 up to the current index
 * fulfils certain 'comparison' condition and collection beyond current index
 * doesn't this function finds the current index.
 *
 * Example: List of [ 3, 6, 9, 100, 1, 2, 3 ]
 * and comparison condition 'x < 10' returns index 2 corresponding to element 9
 */
fun <T> List<T>.binarySearchInterval(fromIndex: Int = 0, toIndex: Int? = null, comparison: (value: T) -> Boolean): Int {
    // The element at fromIndex is never tested; it is taken to satisfy comparison.
    var lowerBound = Math.max(fromIndex, 0)
    var upperBound = Math.min(toIndex ?: this.size, this.size) - 1

    // lowerBound stays on a passing element and upperBound moves onto failing ones until they are
    // adjacent; the last index is never tested.
    while (upperBound - lowerBound > 1) {
        val testIndex = (lowerBound + upperBound).ushr(1) // safe from overflows
        if (comparison(this[testIndex])) {
            lowerBound = testIndex
        } else {
            upperBound = testIndex
        }
    }
    return lowerBound
}

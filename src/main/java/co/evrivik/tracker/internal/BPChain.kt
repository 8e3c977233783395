/*
 * Runs processors in order, each taking the previous output map. It returns a new chain built from
 * the successor processors that each step returned.
 */
package co.evrivik.tracker.internal

class BPChain(private val processors: Iterable<BlendshapeProcessor>): BlendshapeProcessor {
    override fun process(blendshapes: Map<String, Float>): Pair<BlendshapeProcessor, Map<String, Float>> {
        var b = blendshapes
        val newOnes = mutableListOf<BlendshapeProcessor>()

        for (processor in processors) {
            val (new, bsNew) = processor.process(b)
            newOnes.add(new)
            b = bsNew
        }

       return Pair(BPChain(newOnes), b)
    }
}

/*
 * Turns raw neural net outputs into a tracker result. It picks out the isFace, blendshape and
 * transform tensors by their size and key, checks their counts, and names the blendshape values by
 * position. An error already in the input Try passes through flatMap unchanged. Each failed check
 * becomes an error Try with a message.
 */
package co.evrivik.tracker.internal

import co.evrivik.functional.Try

internal fun netOutputToTrackerNetResult(
        outputs: Try<NeuralNetOutput>,
        model: TfLiteModel,
        blendshapeNames: List<String>,
): Try<TrackerNetResult> {
    return outputs.flatMap { netOutput ->
        if (model.outputNames.size < 3) {
            Try.error("Invalid number of neural net outputs, at least 3 are required, got ${model.outputNames.size}")
        } else {
            // The first single-value output in map iteration order is taken as isFace.
            val isFace = netOutput.outputs.entries.firstOrNull { it.value.size == 1 }
                    ?: return@flatMap Try.error("Network result does not contain isFace")
            // Blendshapes are matched by length equal to the name count, skipping the isFace key.
            // With 52 names, for example, the first other 52-value output is used.
            val blendshapes = netOutput.outputs.entries.firstOrNull { it.value.size == blendshapeNames.size && it.key != isFace.key }
                    ?: return@flatMap Try.error("Network result does not contain blendshapes")
            // Transforms are the first output left after excluding the other two keys; its length
            // is checked below.
            val transforms = netOutput.outputs.entries.firstOrNull { it.key != isFace.key && it.key != blendshapes.key }
                    ?: return@flatMap Try.error("Network result does not contain transforms")

            val bs = blendshapes.value
            val transformValues = transforms.value
            val score = isFace.value

            if (transformValues.size < 8) {
                return@flatMap Try.error("Invalid number of transforms, need at least 8 values, got ${transformValues.size}")
            } else if (score.size != 1) {
                return@flatMap Try.error("Invalid number of isFace output, expected 1 value, got ${score.size}")
            } else {
                val blendshapes = mutableMapOf<String, Float>()

                if (bs.size == blendshapeNames.size) {
                    // Values are paired with names by index, so net output position i must
                    // correspond to blendshapeNames[i].
                    for (i in blendshapeNames.indices) {
                        blendshapes[blendshapeNames[i]] = bs[i]
                    }

                    return@flatMap Try.success(TrackerNetResult(
                            blendshapes = blendshapes,
                            transforms = transformValues,
                            isFace = score[0]
                    ))
                } else {
                    return@flatMap Try.error("Invalid number of blendshapes in the network, expected ${bs.size}, got ${blendshapeNames.size}")
                }
            }

        }
    }
}

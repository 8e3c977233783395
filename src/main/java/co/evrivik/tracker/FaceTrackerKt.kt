/*
 * Encodes a FaceTrackerResult as a little-endian byte record and decodes it again. serialize
 * writes one quantized byte per blendshape name, seven floats for position, scale and rotation, a
 * version short, the input image size, a length short and the custom bytes. deserializeResult
 * reads the same order, accepts shorter records and fills fixed values for fields the format
 * omits. Both sides depend on EXPRESSION_BLENDSHAPES keeping the same order and length.
 */
@file:JvmName("FaceTrackerKt")

package co.evrivik.tracker

import co.evrivik.blendshapes.EXPRESSION_BLENDSHAPES
import co.evrivik.io.ByteBuffer
import co.evrivik.io.ByteOrder
import co.evrivik.math.Quaternion
import co.evrivik.math.Vec2
import co.evrivik.math.Vec4
import co.evrivik.tracker.internal.Rect
import kotlin.math.max
import kotlin.math.min

private const val serializationVersion = 2
private val blendshapeList = EXPRESSION_BLENDSHAPES

fun FaceTrackerResult.serialize(customData: ByteArray? = null): ByteArray {
    val extractedDataSize = customData?.size ?: 0
    // The size is one byte per blendshape, 28 for the floats, 2 for the version, 8 for the image
    // size, 2 for the length, plus the custom data. For example, 10 blendshapes with no custom
    // data give 50 bytes.
    val buffer = ByteBuffer.allocate(blendshapeList.size + (4 * 7) + 2 + (4 * 2) + 2 + extractedDataSize)
    buffer.order(ByteOrder.LITTLE_ENDIAN)
    buffer.rewind()
    for (key in blendshapeList) {
        // A missing name encodes as 0. Values are clamped to 0..1 and truncated, so 0.5 becomes
        // 127.
        buffer.put((max(0f, min(1f, blendshapes.getOrElse(key) { 0f })) * 255).toInt().toByte())
    }
    buffer.putFloat(normalizedImagePosition.x)
    buffer.putFloat(normalizedImagePosition.y)
    buffer.putFloat(normalizedImageScale)
    buffer.putFloat(rotationQuaternion.xyzw.x)
    buffer.putFloat(rotationQuaternion.xyzw.y)
    buffer.putFloat(rotationQuaternion.xyzw.z)
    buffer.putFloat(rotationQuaternion.xyzw.w)
    buffer.putShort(serializationVersion.toShort())
    buffer.putFloat(inputImageSize.x)
    buffer.putFloat(inputImageSize.y)
    // deserializeResult reads this length back as unsigned.
    buffer.putShort(extractedDataSize.toShort())
    if (customData != null) {
        buffer.put(customData)
    }
    return buffer.array()
}

fun deserializeResult(data: ByteArray): Pair<FaceTrackerResult, ByteArray?> {
    val buffer = ByteBuffer.wrap(data)
    buffer.order(ByteOrder.LITTLE_ENDIAN)
    buffer.rewind()

    val blendshapes = hashMapOf<String, Float>()
    for (i in 0 .. blendshapeList.size - 1) {
        // This reverses the quantization: 127 decodes to about 0.498, so some precision is lost.
        blendshapes[blendshapeList[i]] = (buffer.get().toInt() and 0xFF) / 255f
    }
    val pos = Vec2(buffer.nextFloat(), buffer.nextFloat())
    val scale = buffer.nextFloat()
    val rotation = Quaternion(Vec4(
            buffer.nextFloat(),
            buffer.nextFloat(),
            buffer.nextFloat(),
            buffer.nextFloat()))

    // Values default to 1 instead of 0 to avoid Nan results.
    var inputSize = Vec2(1f, 1f)
    var extractedData: ByteArray? = null

    // The version section is read only when more than 4 bytes remain after the rotation. Otherwise
    // the input size stays 1x1 and no custom data is returned.
    if (buffer.position() < buffer.limit() - 4) {
        val version = buffer.nextShort()
        // Version 2 puts the image size before the length; version 1 carries only the length and
        // the data.
        if (version >= 2) {
            inputSize = Vec2(buffer.nextFloat(), buffer.nextFloat())
        }
        if (version >= 1) {
            val dataSize = buffer.nextShort()
            // The length is capped at the bytes left, so a cut-off record yields a shorter tail
            // instead of failing.
            extractedData = ByteArray(min(dataSize.toInt() and 0xFFFF, buffer.limit() - buffer.position()))
            buffer.get(extractedData)
        }
    }

    // Fields absent from the format get fixed values: the full image as the face rect and a centered position in the crop.
    val result = FaceTrackerResult(
            blendshapes = blendshapes,
            normalizedImagePosition = pos,
            normalizedImageScale = scale,
            rotationQuaternion = rotation,
            1f,
            inputImageSize = inputSize,
            faceRectangle = Rect.FULL,
            positionInCrop = Vec2(0.5f, 0.5f),
            1f,
    )

    return Pair(result, extractedData)
}

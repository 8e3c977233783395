/*
 * Assembles the face trackers used by this package. faceTrackerRaw builds a stack of face
 * detectors and hands it to ImageFaceTracker. On each track call, ImageFaceTracker passes the
 * previous result to that stack to get a face rect, then runs the model on that crop.
 * faceTrackerProcessed wraps that raw tracker in FaceTrackerProcessed, using fixed stabilizer and
 * blendshape post-processing settings. Both functions return a Future<Try>, so building a tracker
 * is asynchronous, and the outcome of loading the networks is carried in the Try. Trackers hold no
 * mutable state: each track returns a successor tracker that carries the detector's successor and
 * the latest result.
 */
package co.evrivik.tracker.internal

import co.evrivik.async.Future
import co.evrivik.async.flatMapTry
import co.evrivik.async.mapTry
import co.evrivik.blendshapes.ExpressionBlendshapes
import co.evrivik.functional.Try
import co.evrivik.io.FileSystem
import co.evrivik.math.SNRStabilizer
import co.evrivik.math.SNRStabilizerVec
import co.evrivik.math.ThresholdStabilizer
import co.evrivik.system.OpenGLContext
import co.evrivik.tracker.FaceTrackerProcessed
import co.evrivik.tracker.PersistentFaceTracker

/**
 * The model string names the `.tflite` file that ImageFaceTracker.create loads, and it also
 * becomes the tracker's version. The detector built from FaceDetectorYoloFace500k is wrapped with
 * an expander factor of 1.0 and a vertical offset of 0.0, unlike the 1.35 and -0.1 given to the
 * tracker-result detector below. ImageFaceTracker.create runs inside flatMapTry, so the tracker is
 * built from the detector that the first Future yields, and the call returns one combined
 * Future<Try>.
 */
fun faceTrackerRaw(fileSystem: FileSystem, context: OpenGLContext, model: String = "2001161359"): Future<Try<PersistentFaceTracker>> =
    FaceDetectorYoloFace500k.create(fileSystem, context).flatMapTry { yoloDetector ->
        val detector: FaceDetector =
            FaceDetectorVerticalOffset(0.0F, FaceDetectorExpander(1.0F, yoloDetector))
        // FaceDetectorFallback gets FaceDetectorTrackerResult first and the detector built above
        // second. FaceDetectorTrackerResult reads the face rect back from the previous
        // FaceTrackerResult. On the first track, lastResult is null, because create starts the
        // tracker without a result. The same holds after any frame where the detector gives no
        // rect or the model output fails to parse, since the successor tracker then stores a null
        // result.
        ImageFaceTracker.create(fileSystem, model,
            FaceDetectorFallback(
                FaceDetectorVerticalOffset(-0.1F, FaceDetectorExpander(1.35F, FaceDetectorTrackerResult())),
                detector
            ),
            context
        )
    }


/**
 * Post-processing is added on top of faceTrackerRaw through mapTry. BPChain lists three stages in
 * this order: BPStabilize, configured by two ExpressionBlendshapes maps that share the same names
 * but use different values; BPAmplify, with a list of three or four numbers per name; and
 * BPSymmetriseMax, over the eyeBlink and eyeSquint left/right pairs with 2.0. jawOpen appears in
 * neither ExpressionBlendshapes map. Instead it gets its own ThresholdStabilizer, which pairs two
 * SNRStabilizers at 0.5.
 */
fun faceTrackerProcessed(fileSystem: FileSystem, context: OpenGLContext): Future<Try<PersistentFaceTracker>> =
    faceTrackerRaw(fileSystem, context).mapTry { tracker ->
        FaceTrackerProcessed(
            tracker,
            SNRStabilizer(0.50f, 0.15f),
            SNRStabilizer(0.50f, 0.05f),
            SNRStabilizer(0.90f, 0.10f),
            BPChain(listOf(
                BPStabilize(
                    SNRStabilizerVec(
                        ExpressionBlendshapes(mapOf(
                            "jawLeft"          to 0.90f,
                            "jawRight"         to 0.90f,
                            "mouthLeft"        to 0.90f,
                            "mouthRight"       to 0.90f,

                            "mouthSmile_L"     to 0.80f,
                            "mouthSmile_R"     to 0.80f,

                            "mouthFrown_L"     to 0.60f,
                            "mouthFrown_R"     to 0.60f,

                            "mouthUpperUp_L"   to 0.70f,
                            "mouthUpperUp_R"   to 0.70f,

                            "mouthLowerDown_L" to 0.70f,
                            "mouthLowerDown_R" to 0.70f,

                            "mouthFunnel"      to 0.60f,
                            "mouthPucker"      to 0.60f,

                            "cheekPuff"        to 0.90f,

                            "eyeLookIn_L"      to 0.90f,
                            "eyeLookIn_R"      to 0.90f,
                            "eyeLookUp_R"      to 0.90f,
                            "eyeLookUp_L"      to 0.90f,
                            "eyeLookOut_L"     to 0.90f,
                            "eyeLookOut_R"     to 0.90f,
                            "eyeLookDown_L"    to 0.90f,
                            "eyeLookDown_R"    to 0.90f,

                            "eyeBlink_L"       to 0.85f,
                            "eyeBlink_R"       to 0.85f,

                            "eyeSquint_L"      to 0.85f,
                            "eyeSquint_R"      to 0.85f,

                            "eyeWide_L"        to 0.80f,
                            "eyeWide_R"        to 0.80f,

                            "tongueOut"        to 0.90f,

                            "browInnerUp_L"    to 0.70f,
                            "browInnerUp_R"    to 0.70f,

                            "browOuterUp_L"    to 0.70f,
                            "browOuterUp_R"    to 0.70f,

                            "browDown_L"       to 0.80f,
                            "browDown_R"       to 0.80f,

                            "noseSneer_L"      to 0.80f,
                            "noseSneer_R"      to 0.80f
                        ), 0.90f),
                        ExpressionBlendshapes(mapOf(
                            "jawLeft"          to 1.0f,
                            "jawRight"         to 1.0f,
                            "mouthLeft"        to 2.0f,
                            "mouthRight"       to 2.0f,

                            "mouthSmile_L"     to 1.2f,
                            "mouthSmile_R"     to 1.2f,

                            "mouthFrown_L"     to 1.2f,
                            "mouthFrown_R"     to 1.2f,

                            "mouthUpperUp_L"   to 1.1f,
                            "mouthUpperUp_R"   to 1.1f,

                            "mouthLowerDown_L" to 1.1f,
                            "mouthLowerDown_R" to 1.1f,

                            "mouthFunnel"      to 1.3f,
                            "mouthPucker"      to 1.2f,

                            "cheekPuff"        to 1.2f,

                            "eyeLookIn_L"      to 1.1f,
                            "eyeLookIn_R"      to 1.1f,
                            "eyeLookUp_R"      to 1.1f,
                            "eyeLookUp_L"      to 1.1f,
                            "eyeLookOut_L"     to 1.1f,
                            "eyeLookOut_R"     to 1.1f,
                            "eyeLookDown_L"    to 1.1f,
                            "eyeLookDown_R"    to 1.1f,

                            "eyeBlink_L"       to 0.9f,
                            "eyeBlink_R"       to 0.9f,

                            "eyeSquint_L"      to 0.6f,
                            "eyeSquint_R"      to 0.6f,

                            "eyeWide_L"        to 1.3f,
                            "eyeWide_R"        to 1.3f,

                            "tongueOut"        to 1.0f,

                            "browInnerUp_L"    to 1.2f,
                            "browInnerUp_R"    to 1.2f,

                            "browOuterUp_L"    to 1.2f,
                            "browOuterUp_R"    to 1.2f,

                            "browDown_L"       to 1.3f,
                            "browDown_R"       to 1.3f,

                            "noseSneer_L"      to 1.1f,
                            "noseSneer_R"      to 1.1f
                        ), 0.10f)
                    ), mapOf(
                        "jawOpen" to ThresholdStabilizer(
                            SNRStabilizer(0.35f, 0.10f),
                            SNRStabilizer(0.85f, 1.00f),
                            0.5f
                        ))),
                BPAmplify(mapOf(
                    "eyeBlink_L" to listOf(17.0f, 1.7f, 10.0f, 0.8f),
                    "eyeBlink_R" to listOf(17.0f, 1.7f, 10.0f, 0.8f),

                    "mouthPucker" to listOf(6.0f, 1.0f, 3.5f),

                    "mouthLeft" to listOf(3.0f, 9.0f, 4.0f, 0.7f),
                    "mouthRight" to listOf(3.0f, 9.0f, 4.0f, 0.7f),

                    "mouthUpperUp_L" to listOf(3.0f, 3.0f, 10.0f),
                    "mouthUpperUp_R" to listOf(3.0f, 3.0f, 10.0f),

                    "mouthFrown_L" to listOf(4.0f, 3.0f, 2.0f, 0.6f),
                    "mouthFrown_R" to listOf(4.0f, 3.0f, 2.0f, 0.6f),

                    "mouthSmile_L" to listOf(8.0f, 0.7f, 2.5f),
                    "mouthSmile_R" to listOf(8.0f, 0.7f, 2.5f),

                    "noseSneer_L" to listOf(10.0f, 1.5f, 2.0f),
                    "noseSneer_R" to listOf(10.0f, 1.5f, 2.0f),

                    "eyeWide_L" to listOf(7.0f, 1.0f, 4.0f, 0.6f),
                    "eyeWide_R" to listOf(7.0f, 1.0f, 4.0f, 0.6f)
                )),
                BPSymmetriseMax(listOf(
                    "eyeBlink_L" to "eyeBlink_R",
                    "eyeSquint_L" to "eyeSquint_R"
                ), 2.0f),
            )))
    }

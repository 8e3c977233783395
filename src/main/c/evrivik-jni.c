/*
 * Native library evrivik-jni, loaded by co.evrivik.tracker.internal.ResizerGL20.
 * byteImageToFloatImage turns the RGB bytes read back from GL (3 per pixel) into the float
 * image the model takes: each channel as byte / 255, so 0..1, in the same pixel order. The
 * output's channel count is its size over the pixel count; a channel past blue is 1.
 * Both buffers must be direct; the output is written in native float order.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_co_evrivik_tracker_internal_ResizerGL20_byteImageToFloatImage(JNIEnv *env, jobject self,
                                                                    jobject input, jobject output)
{
    const unsigned char *in = (*env)->GetDirectBufferAddress(env, input);
    float *out = (*env)->GetDirectBufferAddress(env, output);
    if (in == NULL || out == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"),
                         "byteImageToFloatImage needs direct buffers");
        return;
    }
    jlong pixels = (*env)->GetDirectBufferCapacity(env, input) / 3;
    if (pixels == 0)
        return;
    jlong channels = (*env)->GetDirectBufferCapacity(env, output) / (jlong) sizeof(float) / pixels;
    for (jlong p = 0; p < pixels; p++)
        for (jlong c = 0; c < channels; c++)
            out[p * channels + c] = c < 3 ? in[p * 3 + c] / 255.0f : 1.0f;
}

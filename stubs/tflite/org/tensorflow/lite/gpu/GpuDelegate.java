// A plain stand-in for TensorFlow Lite's GpuDelegate, because the served runtime's native library
// is built for Android only and cannot load on this JVM. It accepts its options; the
// stand-in Interpreter computes the same way with or without it, and close() has nothing to free.
package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

public class GpuDelegate implements Delegate {
    public GpuDelegate(Options options) {
    }

    public void close() {
    }

    /**
     * Both setters ignore their argument here, unlike TensorFlow Lite's GpuDelegate options.
     */
    public static class Options {
        public static final int INFERENCE_PREFERENCE_SUSTAINED_SPEED = 1;

        public Options setPrecisionLossAllowed(boolean precisionLossAllowed) {
            return this;
        }

        public Options setInferencePreference(int preference) {
            return this;
        }
    }
}

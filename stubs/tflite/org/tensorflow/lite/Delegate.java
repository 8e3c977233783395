// A plain stand-in for TensorFlow Lite's Delegate, because the served runtime's native library is
// built for Android only and cannot load on this JVM. The SDK only passes delegates around.
package org.tensorflow.lite;

/**
 * Unlike TensorFlow Lite's Delegate, this declares no getNativeHandle().
 */
public interface Delegate {
}

// A plain stand-in for TensorFlow Lite's Tensor, because the served runtime's native library is
// built for Android only and cannot load on this JVM. It holds a name and a shape read from the
// stand-in model text.
package org.tensorflow.lite;

public final class Tensor {
    private final String name;
    private final int[] shape;

    Tensor(String name, int[] shape) {
        this.name = name;
        this.shape = shape;
    }

    public int[] shape() {
        return shape.clone();
    }

    public String name() {
        return name;
    }

    /**
     * Package-private here; TensorFlow Lite's Tensor exposes numElements() publicly.
     */
    int numElements() {
        int n = 1;
        for (int d : shape) n *= d;
        return n;
    }
}

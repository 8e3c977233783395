// A plain stand-in for TensorFlow Lite's Interpreter, because the served runtime's native library
// is built for Android only and cannot load on this JVM. It reads the stand-in model format of
// JOBS.md from the buffer's start (UTF-8 text): one "input" line and one or more "output" lines.
// A run gives each output element its listed value (or the default) plus the mean of the input.
// Inputs and outputs are float[], FloatBuffer or ByteBuffer (native order); buffer positions are
// left as they were.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class Interpreter {
    private Tensor input;
    private final List<Tensor> outputs = new ArrayList<>();
    private final List<float[]> values = new ArrayList<>();

    /**
     * Options is never read here, whereas TensorFlow Lite's Interpreter applies its thread,
     * delegate and XNNPACK settings.
     */
    public Interpreter(ByteBuffer byteBuffer, Options options) {
        ByteBuffer model = byteBuffer.duplicate();
        model.position(0);
        byte[] bytes = new byte[model.remaining()];
        model.get(bytes);
        for (String text : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
            String line = text.trim();
            String content = line.replaceFirst("#.*", "").replace(":", " : ").trim();
            if (content.isEmpty()) continue;
            String[] words = content.split("\\s+");
            if (words[0].equals("input") && input == null) {
                input = new Tensor("input", dims(words, 1, words.length, line));
            } else if (words[0].equals("output") && words.length > 1) {
                int colon = Arrays.asList(words).indexOf(":");
                if (colon < 0 || colon + 1 >= words.length) throw bad(line);
                Tensor tensor = new Tensor(words[1], dims(words, 2, colon, line));
                float[] v = new float[tensor.numElements()];
                Arrays.fill(v, number(words[colon + 1], line));
                for (int i = colon + 2; i < words.length; i++) {
                    String[] pair = words[i].split("=", -1);
                    if (pair.length != 2) throw bad(line);
                    int index = integer(pair[0], line);
                    if (index < 0 || index >= v.length) throw bad(line);
                    v[index] = number(pair[1], line);
                }
                outputs.add(tensor);
                values.add(v);
            } else {
                throw bad(line);
            }
        }
        if (input == null || outputs.isEmpty()) {
            throw new IllegalArgumentException("Stand-in model needs one input line and at least one output line");
        }
    }

    public int getOutputTensorCount() {
        return outputs.size();
    }

    /**
     * Only index 0 exists here, whereas TensorFlow Lite's Interpreter serves models with several
     * inputs.
     */
    public Tensor getInputTensor(int inputIndex) {
        if (inputIndex != 0) throw new IllegalArgumentException("Invalid input Tensor index: " + inputIndex);
        return input;
    }

    public Tensor getOutputTensor(int outputIndex) {
        if (outputIndex < 0 || outputIndex >= outputs.size()) {
            throw new IllegalArgumentException("Invalid output Tensor index: " + outputIndex);
        }
        return outputs.get(outputIndex);
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        if (inputs.length != 1) throw new IllegalArgumentException("Expected 1 input, got " + inputs.length);
        if (outputs.isEmpty()) throw new IllegalArgumentException("Outputs should not be empty");
        // Only float[], FloatBuffer and ByteBuffer are taken here; TensorFlow Lite also accepts
        // nested arrays shaped like the tensor.
        FloatBuffer in = floats(inputs[0], input);
        double sum = 0;
        while (in.hasRemaining()) sum += in.get();
        float mean = (float) (sum / input.numElements());
        for (Map.Entry<Integer, Object> entry : outputs.entrySet()) {
            FloatBuffer out = floats(entry.getValue(), getOutputTensor(entry.getKey()));
            for (float v : values.get(entry.getKey())) out.put(v + mean);
        }
    }

    /** A view of the floats of a float[], FloatBuffer or ByteBuffer, whose size must match the tensor's. */
    private static FloatBuffer floats(Object data, Tensor tensor) {
        FloatBuffer view;
        if (data instanceof float[]) view = FloatBuffer.wrap((float[]) data);
        else if (data instanceof FloatBuffer) view = ((FloatBuffer) data).duplicate();
        else if (data instanceof ByteBuffer) view = ((ByteBuffer) data).duplicate().order(ByteOrder.nativeOrder()).asFloatBuffer();
        else throw new IllegalArgumentException("Unsupported data for tensor " + tensor.name() + ": " + data);
        if (view.remaining() != tensor.numElements()) {
            throw new IllegalArgumentException("Tensor " + tensor.name() + " has " + tensor.numElements()
                    + " floats, the Java data has " + view.remaining());
        }
        return view;
    }

    private static int[] dims(String[] words, int from, int to, String line) {
        if (to <= from) throw bad(line);
        int[] shape = new int[to - from];
        long count = 1;
        for (int i = from; i < to; i++) {
            shape[i - from] = integer(words[i], line);
            count *= shape[i - from];
            if (shape[i - from] < 1 || count > Integer.MAX_VALUE) throw bad(line);
        }
        return shape;
    }

    private static int integer(String word, String line) {
        try {
            return Integer.parseInt(word);
        } catch (NumberFormatException e) {
            throw bad(line);
        }
    }

    private static float number(String word, String line) {
        try {
            return Float.parseFloat(word);
        } catch (NumberFormatException e) {
            throw bad(line);
        }
    }

    private static IllegalArgumentException bad(String line) {
        return new IllegalArgumentException("Malformed stand-in model line: " + line);
    }

    public static class Options {
        /**
         * The flag is ignored here; TensorFlow Lite's Options uses it to turn XNNPACK on or off.
         */
        public Options setUseXNNPACK(boolean useXNNPACK) {
            return this;
        }

        /**
         * The delegate is dropped here; TensorFlow Lite's Options keeps it for the interpreter to
         * apply.
         */
        public Options addDelegate(Delegate delegate) {
            return this;
        }
    }
}

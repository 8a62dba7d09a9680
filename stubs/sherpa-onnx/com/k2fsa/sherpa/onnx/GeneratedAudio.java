// Stand-in for the sherpa-onnx speech engine (stubs/sherpa-onnx): the TTS output samples.
package com.k2fsa.sherpa.onnx;

public class GeneratedAudio {
    private final float[] samples;

    GeneratedAudio(float[] samples) { this.samples = samples; }

    public float[] getSamples() { return samples; }
}

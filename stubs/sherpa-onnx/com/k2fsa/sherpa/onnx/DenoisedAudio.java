// Stand-in for the sherpa-onnx speech engine (stubs/sherpa-onnx): the denoiser's output samples.
package com.k2fsa.sherpa.onnx;

public class DenoisedAudio {
    private final float[] samples;

    DenoisedAudio(float[] samples) { this.samples = samples; }

    public float[] getSamples() { return samples; }
}

// Stand-in for the sherpa-onnx speech engine (stubs/sherpa-onnx): the audio fed so far to a streaming recognizer or a speaker embedding extractor.
package com.k2fsa.sherpa.onnx;

public class OnlineStream {
    float[] samples = new float[0];
    int rate = 16000, decoded;

    public void acceptWaveform(float[] s, int sampleRate) { samples = Voicing.concat(samples, s); rate = sampleRate; }
    public void inputFinished() {}
    public void release() {}
}

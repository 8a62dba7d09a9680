// Stand-in for the sherpa-onnx speech engine (stubs/sherpa-onnx): the audio fed to an offline recognizer and its decoded result.
package com.k2fsa.sherpa.onnx;

public class OfflineStream {
    float[] samples = new float[0];
    int rate = 16000;
    OfflineRecognizerResult result;

    public void acceptWaveform(float[] s, int sampleRate) { samples = Voicing.concat(samples, s); rate = sampleRate; }
    public void release() {}
}

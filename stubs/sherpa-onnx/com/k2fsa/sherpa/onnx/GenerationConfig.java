// Stand-in for the sherpa-onnx speech engine (stubs/sherpa-onnx): TTS generation settings; it keeps the reference audio, its rate and the speed.
package com.k2fsa.sherpa.onnx;

public class GenerationConfig {
    float[] referenceAudio = new float[0];
    int referenceSampleRate = 16000;
    float speed = 1f;

    public void setReferenceAudio(float[] v) { referenceAudio = v; }
    public void setReferenceSampleRate(int v) { referenceSampleRate = v; }
    public void setReferenceText(String v) {}
    public void setNumSteps(int v) {}
    public void setSpeed(float v) { speed = v; }
}

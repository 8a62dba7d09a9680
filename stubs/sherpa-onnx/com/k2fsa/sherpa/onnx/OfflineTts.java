// Stand-in for the sherpa-onnx speech engine (stubs/sherpa-onnx): 24 kHz speech as one tone per character at the reference audio's pitch.
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

public class OfflineTts {
    private static final int RATE = 24000;

    public OfflineTts(AssetManager assets, OfflineTtsConfig config) {}

    public int sampleRate() { return RATE; }
    public int numSpeakers() { return 1; }

    /** Each character gives 0.15 s of tone and 0.05 s of silence, both divided by the speed. */
    public GeneratedAudio generateWithConfig(String text, GenerationConfig c) {
        float[] ref = c.referenceAudio;
        float hz = Voicing.pitch(ref, 0, ref.length, c.referenceSampleRate);
        int tone = Math.round(RATE * 0.15f / c.speed), step = tone + Math.round(RATE * 0.05f / c.speed);
        float[] out = new float[text.length() * step];
        for (int ch = 0; ch < text.length(); ch++) {
            for (int i = 0; i < tone; i++) out[ch * step + i] = 0.3f * (float) Math.sin(2 * Math.PI * hz * i / RATE);
        }
        return new GeneratedAudio(out);
    }

    public void release() {}
}

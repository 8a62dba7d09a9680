// Stand-in for the sherpa-onnx speech engine (stubs/sherpa-onnx): a noise gate that silences the frames under the voicing floor.
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

public class OfflineSpeechDenoiser {
    public OfflineSpeechDenoiser(AssetManager assets, OfflineSpeechDenoiserConfig config) {}

    public DenoisedAudio run(float[] s, int sampleRate) {
        float[] out = s.clone();
        int f = Voicing.frame(sampleRate);
        for (int i = 0; i < out.length; i += f) {
            int end = Math.min(out.length, i + f);
            if (!Voicing.voiced(s, i, end)) java.util.Arrays.fill(out, i, end, 0f);
        }
        return new DenoisedAudio(out);
    }
}

// Stand-in for the sherpa-onnx speech engine (stubs/sherpa-onnx): a speaker embedding computed from the pitch of the audio's frames.
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

public class SpeakerEmbeddingExtractor {
    public SpeakerEmbeddingExtractor(AssetManager assets, SpeakerEmbeddingExtractorConfig config) {}

    public OnlineStream createStream() { return new OnlineStream(); }
    public float[] compute(OnlineStream s) { return Voicing.embed(s.samples, s.rate); }
    public int dim() { return Voicing.DIM; }
    public void release() {}
}

// Stand-in for the sherpa-onnx speech engine (stubs/sherpa-onnx): diarization settings; it keeps the clustering and the minimum durations.
package com.k2fsa.sherpa.onnx;

public class OfflineSpeakerDiarizationConfig {
    FastClusteringConfig clustering = new FastClusteringConfig();
    float minDurationOn, minDurationOff = Voicing.GAP;

    public void setSegmentation(OfflineSpeakerSegmentationModelConfig v) {}
    public void setEmbedding(SpeakerEmbeddingExtractorConfig v) {}
    public void setClustering(FastClusteringConfig v) { clustering = v; }
    public void setMinDurationOn(float v) { minDurationOn = v; }
    public void setMinDurationOff(float v) { minDurationOff = v; }
}

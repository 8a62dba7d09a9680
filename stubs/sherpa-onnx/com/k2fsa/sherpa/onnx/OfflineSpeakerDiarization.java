// Stand-in for the sherpa-onnx speech engine (stubs/sherpa-onnx): one segment per voiced stretch; a stretch joins the known speaker nearest in pitch within the clustering threshold, else a new one, up to numClusters when that is above 0.
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

public class OfflineSpeakerDiarization {
    private final OfflineSpeakerDiarizationConfig config;

    public OfflineSpeakerDiarization(AssetManager assets, OfflineSpeakerDiarizationConfig config) { this.config = config; }

    /** The engine takes 16 kHz mono samples. */
    public OfflineSpeakerDiarizationSegment[] process(float[] s) {
        java.util.List<Float> voices = new java.util.ArrayList<>();
        java.util.List<OfflineSpeakerDiarizationSegment> out = new java.util.ArrayList<>();
        FastClusteringConfig c = config.clustering;
        for (Voicing.Stretch st : Voicing.stretches(s, 16000, config.minDurationOn, config.minDurationOff)) {
            int best = -1;
            double bestD = Double.MAX_VALUE;
            for (int k = 0; k < voices.size(); k++) {
                double d = Math.abs(Voicing.midi(st.hz) - Voicing.midi(voices.get(k))) / 12;
                if (d < bestD) { bestD = d; best = k; }
            }
            boolean room = c.numClusters <= 0 || voices.size() < c.numClusters;
            if (best < 0 || (bestD > c.threshold && room)) { voices.add(st.hz); best = voices.size() - 1; }
            out.add(new OfflineSpeakerDiarizationSegment(st.start, st.end, best));
        }
        return out.toArray(new OfflineSpeakerDiarizationSegment[0]);
    }

    public void release() {}
}

// Stand-in for the sherpa-onnx speech engine (stubs/sherpa-onnx): clustering settings; the threshold is the largest pitch distance, in octaves, at which a stretch joins a known speaker.
package com.k2fsa.sherpa.onnx;

public class FastClusteringConfig {
    float threshold = 0.5f;
    int numClusters = -1;

    public void setNumClusters(int v) { numClusters = v; }
    public void setThreshold(float v) { threshold = v; }
}

// Stand-in for the sherpa-onnx speech engine (stubs/sherpa-onnx): a setting of the real engine; the stand-in keeps none of its values.
package com.k2fsa.sherpa.onnx;

public class OfflineSpeakerSegmentationModelConfig {
    public void setPyannote(OfflineSpeakerSegmentationPyannoteModelConfig v) {}
    public void setNumThreads(int v) {}
    public void setDebug(boolean v) {}
}

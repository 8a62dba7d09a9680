// Stand-in for the sherpa-onnx speech engine (stubs/sherpa-onnx): a setting of the real engine; the stand-in keeps none of its values.
package com.k2fsa.sherpa.onnx;

public class OfflineModelConfig extends RunOptions {
    public void setWhisper(OfflineWhisperModelConfig v) {}
    public void setMoonshine(OfflineMoonshineModelConfig v) {}
    public void setParaformer(OfflineParaformerModelConfig v) {}
    public void setTokens(String v) {}
}

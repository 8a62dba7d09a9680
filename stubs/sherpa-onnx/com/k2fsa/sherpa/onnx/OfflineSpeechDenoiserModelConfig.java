// Stand-in for the sherpa-onnx speech engine (stubs/sherpa-onnx): a setting of the real engine; the stand-in keeps none of its values.
package com.k2fsa.sherpa.onnx;

public class OfflineSpeechDenoiserModelConfig extends RunOptions {
    public void setGtcrn(OfflineSpeechDenoiserGtcrnModelConfig v) {}
}

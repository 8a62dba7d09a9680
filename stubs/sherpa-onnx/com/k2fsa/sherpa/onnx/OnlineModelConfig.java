// Stand-in for the sherpa-onnx speech engine (stubs/sherpa-onnx): a setting of the real engine; the stand-in keeps none of its values.
package com.k2fsa.sherpa.onnx;

public class OnlineModelConfig extends RunOptions {
    public void setTransducer(OnlineTransducerModelConfig v) {}
    public void setTokens(String v) {}
}

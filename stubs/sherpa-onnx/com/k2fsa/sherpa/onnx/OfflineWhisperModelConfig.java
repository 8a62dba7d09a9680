// Stand-in for the sherpa-onnx speech engine (stubs/sherpa-onnx): a setting of the real engine; the stand-in keeps none of its values.
package com.k2fsa.sherpa.onnx;

public class OfflineWhisperModelConfig {
    public void setEncoder(String v) {}
    public void setDecoder(String v) {}
    public void setLanguage(String v) {}
    public void setTask(String v) {}
}

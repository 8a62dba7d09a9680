// Stand-in for the sherpa-onnx speech engine (stubs/sherpa-onnx): a streaming recognition result.
package com.k2fsa.sherpa.onnx;

public class OnlineRecognizerResult {
    private final String text;

    OnlineRecognizerResult(String text) { this.text = text; }

    public String getText() { return text; }
}

// Stand-in for the sherpa-onnx speech engine (stubs/sherpa-onnx): a streaming recognizer giving the offline tokens for the audio fed so far.
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

public class OnlineRecognizer {
    public OnlineRecognizer(AssetManager assets, OnlineRecognizerConfig config) {}

    public OnlineStream createStream(String decodingMethod) { return new OnlineStream(); }
    /** Fed audio waits to be decoded. */
    public boolean isReady(OnlineStream s) { return s.decoded < s.samples.length; }
    public void decode(OnlineStream s) { s.decoded = s.samples.length; }
    public OnlineRecognizerResult getResult(OnlineStream s) {
        return new OnlineRecognizerResult(Voicing.recognize(java.util.Arrays.copyOf(s.samples, s.decoded), s.rate).getText());
    }
    public void release() {}
}

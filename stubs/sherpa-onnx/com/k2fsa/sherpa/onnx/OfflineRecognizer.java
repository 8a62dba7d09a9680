// Stand-in for the sherpa-onnx speech engine (stubs/sherpa-onnx): an offline recognizer giving one token per voiced stretch, the note name of its pitch.
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

public class OfflineRecognizer {
    public OfflineRecognizer(AssetManager assets, OfflineRecognizerConfig config) {}

    public OfflineStream createStream() { return new OfflineStream(); }
    public void decode(OfflineStream s) { s.result = Voicing.recognize(s.samples, s.rate); }
    public OfflineRecognizerResult getResult(OfflineStream s) { return s.result; }
    public void release() {}
}

// Stand-in for the sherpa-onnx speech engine (stubs/sherpa-onnx): an offline recognizer giving one token per voiced stretch, the note name of its pitch.
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

public class OfflineRecognizer {
    private final java.util.Map<OfflineStream, OfflineRecognizerResult> results = new java.util.WeakHashMap<>();

    public OfflineRecognizer(AssetManager assets, OfflineRecognizerConfig config) {}

    public OfflineStream createStream() { return new OfflineStream(); }
    public synchronized void decode(OfflineStream s) { results.put(s, Voicing.recognize(s.samples, s.rate)); }
    public synchronized OfflineRecognizerResult getResult(OfflineStream s) { return results.get(s); }
}

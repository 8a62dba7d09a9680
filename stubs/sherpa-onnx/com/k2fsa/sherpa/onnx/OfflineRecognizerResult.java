// Stand-in for the sherpa-onnx speech engine (stubs/sherpa-onnx): a recognition result: text, tokens and each token's start in seconds.
package com.k2fsa.sherpa.onnx;

public class OfflineRecognizerResult {
    private final String text;
    private final String[] tokens;
    private final float[] timestamps;

    OfflineRecognizerResult(String text, String[] tokens, float[] timestamps) {
        this.text = text; this.tokens = tokens; this.timestamps = timestamps;
    }

    public String getText() { return text; }
    public String[] getTokens() { return tokens; }
    public float[] getTimestamps() { return timestamps; }
}

// Stand-in for the sherpa-onnx speech engine (stubs/sherpa-onnx): one diarized stretch: start and end in seconds, speaker from 0.
package com.k2fsa.sherpa.onnx;

public class OfflineSpeakerDiarizationSegment {
    private final float start, end;
    private final int speaker;

    OfflineSpeakerDiarizationSegment(float start, float end, int speaker) {
        this.start = start; this.end = end; this.speaker = speaker;
    }

    public float getStart() { return start; }
    public float getEnd() { return end; }
    public int getSpeaker() { return speaker; }
}

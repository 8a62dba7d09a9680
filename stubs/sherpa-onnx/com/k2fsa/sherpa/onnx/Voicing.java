// Stand-in for the sherpa-onnx speech engine (stubs/sherpa-onnx), not the engine: the one rule that
// every stand-in result is computed from. It reads no model; a voice is taken as its pitch.
package com.k2fsa.sherpa.onnx;

import java.util.ArrayList;
import java.util.List;

final class Voicing {
    /** RMS of a voiced frame on the -1..1 scale, about 330 in 16-bit units. */
    static final float FLOOR = 0.01f;
    /** Gap in seconds across which the recognizers join voiced runs. */
    static final float GAP = 0.2f;
    /** Embedding length: one bin per semitone from MIDI note 36 (C2). */
    static final int DIM = 64;
    private static final String[] NAMES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};

    /** Samples [from, to), start and end in seconds, pitch in Hz. */
    static final class Stretch { int from, to; float start, end, hz; }

    private Voicing() {}

    /** 30 ms frames. */
    static int frame(int rate) { return Math.max(1, rate * 3 / 100); }

    static boolean voiced(float[] s, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) sum += s[i] * s[i];
        return to > from && Math.sqrt(sum / (to - from)) > FLOOR;
    }

    /** Runs of voiced frames joined across gaps up to minOff seconds; runs shorter than minOn are dropped. */
    static List<Stretch> stretches(float[] s, int rate, float minOn, float minOff) {
        List<Stretch> runs = new ArrayList<>(), kept = new ArrayList<>();
        int f = frame(rate);
        Stretch cur = null;
        for (int i = 0; i < s.length; i += f) {
            int end = Math.min(s.length, i + f);
            if (!voiced(s, i, end)) continue;
            if (cur != null && i - cur.to <= minOff * rate) { cur.to = end; continue; }
            cur = new Stretch(); cur.from = i; cur.to = end; runs.add(cur);
        }
        for (Stretch st : runs) {
            st.start = st.from / (float) rate; st.end = st.to / (float) rate;
            if (st.end - st.start < minOn) continue;
            st.hz = pitch(s, st.from, st.to, rate);
            kept.add(st);
        }
        return kept;
    }

    /** Pitch from zero crossings: half periods over their span, summed over the voiced frames. */
    static float pitch(float[] s, int from, int to, int rate) {
        int f = frame(rate);
        long halves = 0, span = 0;
        for (int i = from; i < to; i += f) {
            int end = Math.min(to, i + f), first = -1, last = -1, c = 0;
            if (!voiced(s, i, end)) continue;
            for (int k = i + 1; k < end; k++) {
                if ((s[k - 1] < 0) != (s[k] < 0)) { if (first < 0) first = k; last = k; c++; }
            }
            if (c > 1) { halves += c - 1; span += last - first; }
        }
        return span == 0 ? 0f : halves * (float) rate / (2f * span);
    }

    static double midi(float hz) { return 69 + 12 * Math.log(Math.max(hz, 1f) / 440.0) / Math.log(2); }

    /** Note name of a pitch: 440 Hz gives "A4". */
    static String note(float hz) {
        int m = (int) Math.round(midi(hz));
        return NAMES[Math.floorMod(m, 12)] + (Math.floorDiv(m, 12) - 1);
    }

    /** One token per voiced stretch, its note name, stamped with its start in seconds. */
    static OfflineRecognizerResult recognize(float[] s, int rate) {
        List<Stretch> st = stretches(s, rate, 0f, GAP);
        String[] tokens = new String[st.size()];
        float[] ts = new float[st.size()];
        for (int i = 0; i < tokens.length; i++) { tokens[i] = note(st.get(i).hz); ts[i] = st.get(i).start; }
        return new OfflineRecognizerResult(String.join(" ", tokens), tokens, ts);
    }

    /** Each voiced frame adds a bell over the semitone bins around its pitch. */
    static float[] embed(float[] s, int rate) {
        float[] v = new float[DIM];
        int f = frame(rate);
        for (int i = 0; i + f <= s.length; i += f) {
            float hz = pitch(s, i, i + f, rate);
            if (hz <= 0) continue;
            double m = midi(hz) - 36;
            for (int b = 0; b < DIM; b++) v[b] += (float) Math.exp(-(b - m) * (b - m) / 2);
        }
        return v;
    }

    static float[] concat(float[] a, float[] b) {
        float[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}

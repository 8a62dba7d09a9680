/*
 * Drives CallListener with synthetic microphone audio and checks what reaches its sink: whole
 * utterances once trailing silence closes them, the peak level, barge-in counts while the AI is
 * flagged as speaking, dropping of too-short speech and cutting of long speech. setUp installs the
 * fake mic before the listener starts, and tearDown stops the listener before clearing the
 * recorder source. Each test queues samples with speak and then polls the fields the sink fills.
 */
package app.fentelix.meeting;

import static app.fentelix.meeting.Audio.await;
import static app.fentelix.meeting.Audio.tone;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CallListenerTest {

    private final Audio.Mic mic = new Audio.Mic();
    /**
     * The sink callbacks write these fields on the listener's delivery thread while the test
     * thread polls them, hence the copy-on-write list, the atomic counter and the volatile level.
     */
    private final List<float[]> utterances = new CopyOnWriteArrayList<>();
    private final AtomicInteger bargeIns = new AtomicInteger();
    private volatile float maxLevel;
    private CallListener listener;

    @Before
    public void setUp() {
        mic.install();
        listener = new CallListener(RuntimeEnvironment.getApplication());
        listener.start(new CallListener.Sink() {
            @Override public void onUtterance(float[] pcm) { utterances.add(pcm); }
            @Override public void onLevel(float level) { maxLevel = Math.max(maxLevel, level); }
            @Override public void onBargeIn() { bargeIns.incrementAndGet(); }
        });
    }

    @After
    public void tearDown() {
        listener.stop();
        ShadowAudioRecord.clearSource();
    }

    /** A tone whose RMS in 16-bit units is the given value. */
    private static float[] loud(float rms, float seconds) {
        float[] s = tone(300, seconds, 16000);
        // The factor takes the tone to peak at 0.5, so the peak becomes rms·√2/32767 and the RMS
        // equals rms in 16-bit units; 1500 gives a peak of about 0.0647.
        for (int i = 0; i < s.length; i++) s[i] *= rms * (float) Math.sqrt(2) / 32767f / 0.5f;
        return s;
    }

    @Test
    public void utteranceIsDeliveredAfterTrailingSilence() throws Exception {
        mic.speak(loud(1500, 0.5f));
        await(() -> utterances.size() == 1);
        // 10 loud frames and the 14 silent ones that closed the sentence, 800 samples each.
        assertEquals(24 * 800, utterances.get(0).length);
        // A 1500 RMS tone is expected to report a level of 0.5, within 0.02.
        assertEquals(0.5f, maxLevel, 0.02f);
    }

    @Test
    public void loudSpeechWhileTheAiSpeaksGivesOneBargeIn() throws Exception {
        listener.setAiSpeaking(true);
        // 600 RMS is under the threshold used while the AI speaks, so neither a barge-in nor an
        // utterance may appear; the 100 ms sleep after the mic drains gives late callbacks time to
        // show.
        mic.speak(loud(600, 0.5f));
        await(mic::idle);
        Thread.sleep(100);
        assertEquals("under the raised threshold", 0, bargeIns.get());
        assertEquals(0, utterances.size());
        mic.speak(loud(1500, 1f));
        await(() -> utterances.size() == 1);
        // One second of 1500 RMS speech counts as a single barge-in, not one per loud frame.
        assertEquals(1, bargeIns.get());
    }

    @Test
    public void tooShortSpeechIsDroppedAndLongSpeechIsCutAtFifteenSeconds() throws Exception {
        mic.speak(loud(1500, 0.2f));
        mic.speak(new float[16000]);
        mic.speak(loud(1500, 0.3f));
        await(() -> utterances.size() == 1);
        // The 0.2 s burst (4 frames of 50 ms) is dropped as too short once the 1 s gap (20 frames)
        // closes it; the 0.3 s burst gives 6 loud plus 14 silent frames, 20 in all.
        assertEquals(20 * 800, utterances.get(0).length);

        mic.speak(loud(1500, 15.5f));
        await(() -> utterances.size() == 3);
        // 15.5 s is 310 frames: the first 300 (15 s) are cut off as one utterance, and the
        // remaining 10 plus the 14 closing silent frames form the next.
        assertEquals(300 * 800, utterances.get(1).length);
        assertEquals((10 + 14) * 800, utterances.get(2).length);
    }
}

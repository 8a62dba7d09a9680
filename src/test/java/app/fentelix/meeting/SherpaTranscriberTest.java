/*
 * Feeds SherpaTranscriber synthetic tones, either as fake decoded recordings or as raw samples,
 * and checks plain, timed, diarized and streaming transcripts. It also checks voiceprint
 * extraction and cosine similarity. In this setup each tone comes back as a note name, for example
 * 440 Hz as A4, so outputs can be matched exactly. The decoder registered before each test copies
 * input to output, so a track served by the shadow extractor reaches the transcriber unchanged.
 */
package app.fentelix.meeting;

import static app.fentelix.meeting.Audio.concat;
import static app.fentelix.meeting.Audio.silence;
import static app.fentelix.meeting.Audio.tone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SherpaTranscriberTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void passThroughDecoder() {
        // The pass-through codec copies each input buffer into the output, so decoding audio/raw
        // returns the 16-bit PCM registered in recording.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
    }

    /** A recording that the host's MediaExtractor serves as one raw PCM track. */
    private File recording(float[] s, int rate) throws Exception {
        // The temp file stays empty; only its path matters, as the key under which the shadow
        // extractor serves the track.
        File f = File.createTempFile("rec", ".m4a", app.getCacheDir());
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.getAbsolutePath()),
            MediaFormat.createAudioFormat("audio/raw", rate, 1), Audio.pcm16(s));
        return f;
    }

    @Test
    public void transcribesFileTimedFileAndPcmWithOffset() throws Exception {
        // 32 kHz, resampled to 16 kHz: tones start at 0, 0.6 and 2.1 s.
        File f = recording(concat(tone(440, 0.3f, 32000), silence(0.3f, 32000), tone(660, 0.3f, 32000),
            silence(1.2f, 32000), tone(880, 0.3f, 32000)), 32000);
        // Plain transcription joins all tokens with spaces, whatever the gaps between them.
        assertEquals("A4 E5 A5", SherpaTranscriber.transcribe(app, f, "en"));
        // The 0.3 s gap keeps A4 and E5 on one line, while the 1.2 s gap starts a new line at 2.1
        // s. Times drop their fraction, so the first line's 0.9 s end shows as 0:00:00.
        assertEquals("[0:00:00 - 0:00:00] A4 E5\n[0:00:02 - 0:00:02] A5", SherpaTranscriber.transcribeTimed(app, f, "en"));
        float[] pcm = concat(tone(440, 0.3f, 16000), silence(0.3f, 16000), tone(660, 0.3f, 16000));
        // The 60 s offset is added to every time, and with zh the tokens are joined without
        // spaces.
        assertEquals("[0:01:00 - 0:01:00] A4E5", SherpaTranscriber.transcribePcmTimed(pcm, "zh", app, 60f));
    }

    @Test
    public void longStereoRecordingIsMixedToMonoAndDecodedWhole() throws Exception {
        // 45 s at 44.1 kHz in two channels: more samples than the first decode buffer holds.
        float[] mono = concat(tone(440, 0.3f, 44100), silence(43.8f, 44100), tone(660, 0.3f, 44100), silence(0.6f, 44100));
        float[] stereo = new float[mono.length * 2];
        // Each mono sample is written twice in a row, giving interleaved left and right channels
        // with equal content: 45 × 44100 = 1,984,500 frames, so 3,969,000 samples.
        for (int i = 0; i < stereo.length; i++) stereo[i] = mono[i / 2];
        File f = File.createTempFile("rec", ".m4a", app.getCacheDir());
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.getAbsolutePath()),
            MediaFormat.createAudioFormat("audio/raw", 44100, 2), Audio.pcm16(stereo));
        // E5 starts at 44.1 s and shows as 0:00:44, which needs the whole file decoded past the
        // first buffer.
        assertEquals("[0:00:00 - 0:00:00] A4\n[0:00:44 - 0:00:44] E5", SherpaTranscriber.transcribeTimed(app, f, "en"));
    }

    @Test
    public void timedLinesCloseAfterFortyTokens() {
        float[][] parts = new float[164][];
        // 82 tones of 0.1 s, each followed by 0.3 s of silence.
        for (int i = 0; i < 164; i += 2) { parts[i] = tone(440, 0.1f, 16000); parts[i + 1] = silence(0.3f, 16000); }
        String[] lines = SherpaTranscriber.transcribePcmTimed(concat(parts), "en", app, 0f).split("\n");
        // Lines close at 40 tokens: 40 + 40 + 2 = 82.
        assertEquals(3, lines.length);
        assertEquals(40, lines[0].split("] ")[1].split(" ").length);
        assertEquals(40, lines[1].split("] ")[1].split(" ").length);
        assertEquals(2, lines[2].split("] ")[1].split(" ").length);
    }

    @Test
    public void diarizationWithoutSegmentsFallsBackToPlainText() {
        // A 0.1 s voice is shorter than the diarizer's minimum turn, yet the recognizer hears it.
        byte[] pcm = Audio.pcm16(concat(silence(0.5f, 16000), tone(440, 0.1f, 16000), silence(0.5f, 16000)));
        // The diarizer finds no turn, so the result falls back to the recognizer's plain text.
        assertEquals("A4", SherpaTranscriber.transcribeDiarizedPcm(app, pcm, "zh"));
        // Three bytes hold one 16-bit sample and a stray byte; with no speech the result is empty.
        assertEquals("", SherpaTranscriber.transcribeDiarizedPcm(app, new byte[3], "zh"));
    }

    @Test
    public void streamingRecognitionOfFedAudioAndOfTheTestAsset() {
        SherpaTranscriber.StreamingAsr asr = new SherpaTranscriber.StreamingAsr(app);
        assertTrue(asr.ok());
        // accept takes samples together with their rate; the 0.4 s of silence after the tone lets
        // A4 appear before finish.
        asr.accept(concat(tone(440, 0.4f, 16000), silence(0.4f, 16000)), 16000);
        assertEquals("A4", asr.text());
        asr.accept(tone(660, 0.4f, 16000), 16000);
        // finish flushes the pending E5, which has no trailing silence after it.
        asr.finish();
        assertEquals("A4 E5", asr.text());
        asr.release();
        // After release, ok() reports false.
        assertFalse(asr.ok());
        assertEquals("A4 E5 A5", SherpaTranscriber.testWavStream(app));
    }

    @Test
    public void sameVoiceIsCloserThanAnotherAndBadInputGivesMinusOne() throws Exception {
        float[] a = SherpaTranscriber.extractVoiceprint(app, recording(tone(220, 1f, 16000), 16000).getPath());
        float[] a2 = SherpaTranscriber.extractVoiceprint(app,
            recording(concat(silence(0.3f, 16000), tone(221, 0.6f, 16000)), 16000).getPath());
        float[] b = SherpaTranscriber.extractVoiceprint(app, recording(tone(330, 1f, 16000), 16000).getPath());
        assertEquals(SherpaTranscriber.voiceprintDim(app), a.length);
        // A slightly detuned, shorter tone after silence still scores above 0.9, while 330 Hz
        // falls below 0.5.
        assertTrue(SherpaTranscriber.cosineSimilarity(a, a2) > 0.9f);
        assertTrue(SherpaTranscriber.cosineSimilarity(a, b) < 0.5f);
        // A 0.05 s tone is too short for a voiceprint, and a missing file also gives null.
        assertNull(SherpaTranscriber.extractVoiceprint(app, recording(tone(220, 0.05f, 16000), 16000).getPath()));
        assertNull(SherpaTranscriber.extractVoiceprint(app, new File(app.getCacheDir(), "none.wav").getPath()));

        assertEquals(-1f, SherpaTranscriber.cosineSimilarity(null, a), 0f);
        assertEquals(-1f, SherpaTranscriber.cosineSimilarity(new float[3], new float[4]), 0f);
        assertEquals(-1f, SherpaTranscriber.cosineSimilarity(new float[0], new float[0]), 0f);
        // -1 marks each input with no defined cosine: null, mismatched or zero lengths, or a zero
        // vector.
        assertEquals(-1f, SherpaTranscriber.cosineSimilarity(new float[]{0, 0}, new float[]{1, 0}), 0f);
        // 3·6 + 4·8 = 50 and 5 × 10 = 50, so parallel vectors give 1.
        assertEquals(1f, SherpaTranscriber.cosineSimilarity(new float[]{3, 4}, new float[]{6, 8}), 1e-6f);
    }
}

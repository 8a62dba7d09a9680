package app.fentelix.meeting;

import static app.fentelix.meeting.Audio.concat;
import static app.fentelix.meeting.Audio.silence;
import static app.fentelix.meeting.Audio.tone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VoiceCloneTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() { ZipVoiceTts.get().release(); }

    /** The model folder with every file that modelReady asks for; their contents are not read. */
    private File model() throws Exception {
        File dir = ZipVoiceSetup.modelDir(app);
        new File(dir, "espeak-ng-data").mkdirs();
        for (String f : new String[]{"encoder.int8.onnx", "decoder.int8.onnx", "tokens.txt", "lexicon.txt", "../vocos_24khz.onnx"}) {
            Files.write(new File(dir, f).toPath(), new byte[1]);
        }
        return dir;
    }

    @Test
    public void zipVoiceLoadsOnlyACompleteModelFolderAndSynthesizes() throws Exception {
        ZipVoiceTts tts = ZipVoiceTts.get();
        File dir = model();
        ZipVoiceTts.vocoderFile(dir).delete();
        assertFalse(tts.load(app, dir));
        assertNull(tts.synth("hi", tone(220, 1f, 16000), 16000, "A3", 1f));
        model();
        assertTrue(tts.load(app, dir));
        float[] normal = tts.synth("你好", tone(220, 1f, 16000), 16000, "A3", 1f);
        assertTrue(normal.length > 0);
        assertEquals(normal.length, tts.synth("你好", tone(220, 1f, 16000), 16000, "A3", 0f).length);
        assertTrue(tts.synth("你好", tone(220, 1f, 16000), 16000, "A3", 2f).length < normal.length);
        assertNull(tts.synth(" ", tone(220, 1f, 16000), 16000, "A3", 1f));
        assertNull(tts.synth("hi", tone(220, 0.4f, 16000), 16000, "A3", 1f));
        assertNull(tts.synth("hi", tone(220, 1f, 16000), 16000, " ", 1f));
        assertFalse(tts.releaseIfIdle(60000));
        assertTrue(tts.releaseIfIdle(0));
        assertFalse(tts.isLoaded());
    }

    @Test
    public void voiceProfileCreateListPreviewAndDelete() throws Exception {
        // Ten seconds of stereo with an odd-sized chunk before the data; the first eight are kept.
        File src = Audio.wav(new File(app.getCacheDir(), "src.wav"),
            concat(tone(220, 5f, 16000), silence(1f, 16000), tone(330, 4f, 16000)), 16000, 2);
        VoiceProfile.Item it = VoiceProfile.create(app, src, " Me ");
        assertEquals("Me", it.name);
        assertEquals("A3 E4", it.refText);
        assertEquals(8.0, it.seconds, 1e-9);
        assertEquals(44 + 8 * 16000 * 2, new File(it.wav).length());
        assertEquals(1, VoiceProfile.list(app).size());
        String json = VoiceProfile.listJson(app);
        assertTrue(json.contains("\"refText\":\"A3 E4\"") && !json.contains("wav"));

        assertEquals("模型未就绪（先在声音克隆里下载）", VoiceProfile.preview(app, it.id, "hi"));
        model();
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        assertTrue(VoiceProfile.preview(app, it.id, "hi").startsWith("ok "));
        assertTrue(played.get() > 0);
        assertEquals("档案不存在", VoiceProfile.preview(app, "v0", "hi"));

        assertTrue(VoiceProfile.delete(app, it.id));
        assertFalse(new File(it.wav).exists());
        assertEquals("[]", VoiceProfile.listJson(app));
        assertFalse(VoiceProfile.delete(app, it.id));

        File hz24 = Audio.wav(new File(app.getCacheDir(), "24k.wav"), tone(440, 2f, 24000), 24000, 1);
        VoiceProfile.Item first = VoiceProfile.create(app, hz24, null), second = VoiceProfile.create(app, hz24, "");
        assertEquals("A4", first.refText);
        assertNotEquals(first.name, second.name);
    }

    @Test
    public void silentShortOrNonWavSourcesCreateNoVoice() throws Exception {
        File silent = Audio.wav(new File(app.getCacheDir(), "silent.wav"), silence(2f, 16000), 16000, 1);
        assertNull(VoiceProfile.create(app, silent, null));
        File shortOne = Audio.wav(new File(app.getCacheDir(), "short.wav"), tone(220, 0.5f, 16000), 16000, 1);
        assertNull(VoiceProfile.create(app, shortOne, null));
        File text = new File(app.getCacheDir(), "note.txt");
        Files.write(text.toPath(), "RIFF but not a wave".getBytes());
        assertNull(VoiceProfile.create(app, text, null));
        File[] voices = VoiceProfile.dir(app).listFiles();
        assertTrue(voices == null || voices.length == 0);
    }
}

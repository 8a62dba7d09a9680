/*
 * Points TtsSpeaker at a local MockWebServer through the fs_tts_endpoint preference and checks the
 * request it sends, the audio file it saves in the cache and whether a MediaPlayer starts. The
 * shadow media layer reports every source as 1000 ms long and records each player created, so an
 * empty list means nothing was played. clean, the markdown stripper, is also checked directly.
 */
package app.fentelix.meeting;

import static app.fentelix.meeting.Audio.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaPlayer;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TtsSpeakerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer gateway = new MockWebServer();
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        gateway.start();
        app.getSharedPreferences("meeting_settings", 0).edit()
            .putString("fs_tts_endpoint", gateway.url("/tts").toString()).commit();
        // Every data source reports a 1000 ms duration, so the fake players can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() throws Exception { gateway.shutdown(); }

    /**
     * The response body is the given number of zero bytes.
     */
    private static MockResponse audio(int bytes) { return new MockResponse().setBody(new Buffer().write(new byte[bytes])); }

    @Test
    public void speakFetchesSavesAndPlaysTheCleanedText() throws Exception {
        gateway.enqueue(audio(2048));
        new TtsSpeaker(app).speak("## Hello **world**", TtsSpeaker.VOICE_MALE);
        // The heading and bold marks are stripped before the text is URL-encoded, and VOICE_MALE
        // is sent as the zh-CN-YunxiNeural voice.
        assertEquals("/tts?text=Hello+world&voice=zh-CN-YunxiNeural", gateway.takeRequest(5, TimeUnit.SECONDS).getPath());
        await(() -> !players.isEmpty() && players.get(0).isPlaying());
        // The clip is saved as tts-1.mp3 with exactly the bytes received.
        assertArrayEquals(new byte[2048], Files.readAllBytes(new File(app.getCacheDir(), "tts-1.mp3").toPath()));
    }

    @Test
    public void stopDropsAFetchInFlightAndTooSmallOrEmptySpeechIsNotPlayed() throws Exception {
        TtsSpeaker tts = new TtsSpeaker(app);
        gateway.enqueue(audio(2048).setBodyDelay(300, TimeUnit.MILLISECONDS));
        tts.speak("first");
        gateway.takeRequest(5, TimeUnit.SECONDS);
        // stop runs while the 300 ms delayed body is still on its way, so that fetch is dropped.
        tts.stop();
        // 100 bytes is too small to be played.
        gateway.enqueue(audio(100));
        tts.speak("second");
        gateway.takeRequest(5, TimeUnit.SECONDS);
        // Text made only of a code block cleans to nothing and is never requested, so the request
        // count stays at 2.
        tts.speak("``` only code ```");
        // Long enough for the delayed first body to arrive, so a missing tts-1.mp3 afterwards
        // shows it was dropped.
        Thread.sleep(800);
        await(() -> true);
        assertEquals(2, gateway.getRequestCount());
        // Neither the stopped first call nor the code-only third call leaves a file.
        assertFalse(new File(app.getCacheDir(), "tts-1.mp3").exists());
        assertFalse(new File(app.getCacheDir(), "tts-3.mp3").exists());
        assertTrue(players.isEmpty());
    }

    @Test
    public void cleanStripsMarkdownAndCapsTheLength() {
        // Heading, bold and code marks go, fenced code and images disappear with their contents,
        // links and wiki links keep only their text, quote and list markers go, and newlines
        // become single spaces.
        assertEquals("Title bold inline Intro then link and wiki x y", TtsSpeaker.clean(
            "## Title **bold** `inline`\n```java\ncode\n```Intro ![img](a.png) then [link](http://x) and [[wiki]]\n> x\n- y"));
        // 800 lines of "a" clean to well over 1000 characters and are cut to exactly 1000.
        assertEquals(1000, TtsSpeaker.clean("a \n".repeat(800)).length());
        // null cleans to the empty string.
        assertEquals("", TtsSpeaker.clean(null));
    }
}

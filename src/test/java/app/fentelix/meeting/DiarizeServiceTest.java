/*
 * Runs DiarizeService on raw 16-bit PCM files and checks the result code and text it sends back
 * through a ResultReceiver. run asks the service to start, builds the service from the intent it
 * queued and delivers one start command. It then polls until the receiver holds a code.
 */
package app.fentelix.meeting;

import static app.fentelix.meeting.Audio.await;
import static app.fentelix.meeting.Audio.concat;
import static app.fentelix.meeting.Audio.silence;
import static app.fentelix.meeting.Audio.tone;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.ResultReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DiarizeServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static final class Result extends ResultReceiver {
        volatile Integer code;
        volatile String text;

        /**
         * With a null Handler, onReceiveResult runs directly on the thread that sends the result.
         */
        Result() { super(null); }

        /**
         * text is written before code so that, once the polling sees code set, text is already
         * visible.
         */
        @Override protected void onReceiveResult(int c, Bundle b) { text = b.getString("text"); code = c; }
    }

    private Result run(String pcmPath) throws Exception {
        Result r = new Result();
        DiarizeService.startPcm(app, pcmPath, "en", r);
        // startPcm only queues an intent here; the service runs when the test builds it from that
        // intent and calls startCommand.
        Robolectric.buildService(DiarizeService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        await(() -> r.code != null);
        return r;
    }

    @Test
    public void rawPcmWithTwoVoicesReachesTheReceiverAsLinesPerSpeaker() throws Exception {
        File pcm = new File(app.getCacheDir(), "two.pcm");
        Files.write(pcm.toPath(), Audio.pcm16(concat(tone(220, 1f, 16000), silence(0.6f, 16000),
            tone(440, 1f, 16000), silence(0.6f, 16000), tone(220, 0.5f, 16000))));
        Result r = run(pcm.getPath());
        assertEquals(Activity.RESULT_OK, (int) r.code);
        // The tones span 0–1 s, 1.6–2.6 s and 3.2–3.7 s, and times drop their fraction, so 1.6 s
        // shows as 0:00:01. Both 220 Hz turns share the first speaker label, and the 440 Hz turn
        // gets the second.
        assertEquals("[0:00:00-0:00:01][说话人1] A3\n[0:00:01-0:00:02][说话人2] A4\n[0:00:03-0:00:03][说话人1] A3", r.text);
    }

    @Test
    public void emptyOrMissingFileIsCanceled() throws Exception {
        File empty = new File(app.getCacheDir(), "empty.pcm");
        Files.write(empty.toPath(), new byte[0]);
        assertEquals(Activity.RESULT_CANCELED, (int) run(empty.getPath()).code);
        Result missing = run(new File(app.getCacheDir(), "none.pcm").getPath());
        assertEquals(Activity.RESULT_CANCELED, (int) missing.code);
        // A missing file still sends a Bundle, and its text is empty.
        assertEquals("", missing.text);
    }
}

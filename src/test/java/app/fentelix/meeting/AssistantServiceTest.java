/*
 * Drives AssistantService under Robolectric with a scripted microphone and a MockWebServer that
 * stands in for the chat endpoint set through fs_ai_base_url. Tones are the speech here, and the
 * tests expect their pitches in the transcripts as A4 (440 Hz), E5 (660 Hz) and A5 (880 Hz). Each
 * test sends actions through send, which numbers the start ids. It then uses await to poll the
 * note file, the service's private text buffer or the activity's note view until the expected text
 * appears. The dispatcher answers requests whose body mentions "title" with titleReply and all
 * others with summaryReply. It fails with 500 when titleReply is null and blocks until chatHeld
 * reaches zero, so a test can hold the final write.
 */
package app.fentelix.meeting;

import static app.fentelix.meeting.Audio.await;
import static app.fentelix.meeting.Audio.call;
import static app.fentelix.meeting.Audio.concat;
import static app.fentelix.meeting.Audio.field;
import static app.fentelix.meeting.Audio.read;
import static app.fentelix.meeting.Audio.silence;
import static app.fentelix.meeting.Audio.tone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.Parcel;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AssistantServiceTest {

    private final MockWebServer chat = new MockWebServer();
    private final Audio.Mic mic = new Audio.Mic();
    private Application app;
    private ServiceController<AssistantService> svc;
    private int startId;
    /**
     * Changed per test; setting titleReply to null makes every chat request fail, not only the
     * title request.
     */
    private String titleReply = "Morning tones", summaryReply = "- two tones heard";
    /**
     * Starts at zero so replies pass at once; a test swaps in a latch of 1 to hold replies until
     * it counts down. Volatile because the server thread reads it.
     */
    private volatile CountDownLatch chatHeld = new CountDownLatch(0);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        chat.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) throws InterruptedException {
                chatHeld.await();
                if (titleReply == null) return new MockResponse().setResponseCode(500);
                // Requests are told apart only by whether the body contains "title".
                String reply = r.getBody().readUtf8().contains("title") ? titleReply : summaryReply;
                // The reply is spliced in unescaped, so reply strings must not contain straight
                // quotes or backslashes; the curly quotes used below are fine.
                return new MockResponse().setBody("{\"choices\":[{\"message\":{\"content\":\"" + reply + "\"}}]}");
            }
        });
        chat.start();
        app.getSharedPreferences("meeting_settings", 0).edit()
            .putString("fs_ai_base_url", chat.url("/ai").toString()).commit();
        // Installed before create so every AudioRecord the service makes reads from this
        // microphone.
        mic.install();
        svc = Robolectric.buildService(AssistantService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        svc.destroy();
        ShadowAudioRecord.clearSource();
        chat.shutdown();
    }

    private void send(String action) {
        // Start ids increase with each command, so every call is a new startCommand.
        svc.withIntent(new Intent(app, AssistantService.class).setAction(action)).startCommand(0, ++startId);
    }

    private File notes() { return app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS); }

    private File note() {
        // The stamp is read from the private field on each call, so after a new round starts,
        // note() names the new round's file.
        String stamp = (String) uncheck(() -> field(svc.get(), "sessionStamp"));
        return new File(notes(), "assistant-" + stamp + ".md");
    }

    private String buffer() { return uncheck(() -> field(svc.get(), "text")).toString(); }

    private static String shown(MainActivity a) {
        // Follows MainActivity's layout: the content root's first child is the LinearLayout, whose
        // second child is the note TextView.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) root.getChildAt(1)).getText().toString();
    }

    interface Call { Object run() throws Exception; }

    private static Object uncheck(Call c) {
        try { return c.run(); } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** One second of voice: two 0.5 s reads whose tones are 0.2 s, 0.3 s apart. */
    private static float[] voice(float hz1, float hz2) {
        return concat(tone(hz1, 0.2f, 16000), silence(0.3f, 16000), tone(hz2, 0.2f, 16000), silence(0.3f, 16000));
    }

    /** START, then the voice, until the live note holds what was heard. */
    private void startAndSpeak(float[] audio, String heard) throws Exception {
        send(AssistantService.ACTION_START);
        mic.speak(audio);
        // read gives "" for a missing file, so the wait also covers a note that does not exist
        // yet.
        await(() -> read(note()).contains(heard));
    }

    @Test
    public void roundWritesLiveNoteMirrorsItAndShowsIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A 1 s tone becomes one segment from 0:00:00 to 0:00:01 under the live note's "- [v]"
        // marker.
        startAndSpeak(tone(440, 1f, 16000), "- [v] 录音原文\n\n  [0:00:00 - 0:00:01] A4");
        // The mirror has the same file name as the note, inside the workspace's "fentelix voice"
        // folder.
        File mirror = new File(FentelixFsBridge.workspace(app), "fentelix voice/" + note().getName());
        await(() -> read(mirror).equals(read(note())));
        await(() -> shown(activity).contains("[0:00:00 - 0:00:01] A4"));
    }

    @Test
    public void pauseCommitsAndResumeAppendsToTheSameNote() throws Exception {
        startAndSpeak(tone(440, 1f, 16000), "A4");
        send(AssistantService.ACTION_PAUSE);
        mic.speak(tone(660, 1f, 16000));
        Thread.sleep(300);
        // idle() stays false because the queue still holds the E5 audio.
        assertFalse("nothing is read while paused", mic.idle());
        // The second PAUSE resumes, and the queued E5 tone is then read into the same buffer.
        send(AssistantService.ACTION_PAUSE);
        await(() -> buffer().contains("E5"));
        send(AssistantService.ACTION_PAUSE);
        // The third PAUSE commits again, and E5 runs from 0:00:01 to 0:00:02, so time keeps
        // counting across the pause.
        await(() -> read(note()).contains("[0:00:00 - 0:00:01] A4\n  [0:00:01 - 0:00:02] E5"));
    }

    @Test
    public void stopWritesFinalNoteWithTitleAndSummaryAndTheNextRoundStartsAtZero() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        startAndSpeak(voice(440, 660), "A4 E5");
        send(AssistantService.ACTION_STOP);
        // The activity shows the title and transcript from prefs, without the summary that the
        // note file carries.
        await(() -> shown(activity).equals("# Morning tones\n\n[0:00:00 - 0:00:01] A4 E5"));
        String md = read(note());
        // The final heading puts the session stamp after the title, and "- [>]" takes the place of
        // the live "- [v]" marker.
        assertTrue(md, md.startsWith("# Morning tones " + field(svc.get(), "sessionStamp")
            + "\n\n> AI Summary\n\n- two tones heard\n\n- [>] 录音原文"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
            .anyMatch(i -> "app.fentelix.meeting.ASSIST_STOPPED".equals(i.getAction())));
        assertEquals("Morning tones", app.getSharedPreferences("meeting_settings", 0)
            .getString("fs_pending_assistant_title", ""));

        // A round stopped while paused: the next one still records.
        send(AssistantService.ACTION_START);
        send(AssistantService.ACTION_PAUSE);
        send(AssistantService.ACTION_STOP);
        send(AssistantService.ACTION_START);
        mic.speak(tone(880, 1f, 16000));
        await(() -> buffer().contains("A5"));
        // The new round's buffer starts at 0:00:00 and holds nothing from the earlier rounds.
        assertEquals("[0:00:00 - 0:00:01] A5", buffer().trim());
    }

    @Test
    public void aSlowFinalWriteKeepsToItsOwnRoundsNote() throws Exception {
        startAndSpeak(voice(440, 660), "A4 E5");
        File first = note();
        // Holds chat replies so the first round's final write is still waiting when the next round
        // starts.
        chatHeld = new CountDownLatch(1);
        send(AssistantService.ACTION_STOP);
        // The next round gets a new stamp and is past the 1.5 s live-write pause.
        Thread.sleep(1600);
        send(AssistantService.ACTION_START);
        chatHeld.countDown();
        await(() -> read(first).contains("- [>]"));
        mic.speak(tone(880, 1f, 16000));
        await(() -> read(note()).contains("[0:00:00 - 0:00:01] A5"));
        // The new round's note holds only its own tone, not text from the held write.
        assertFalse(read(note()).contains("A4"));
    }

    @Test
    public void failingChatServerFallsBackToFirstLineAndExtractiveSummary() throws Exception {
        titleReply = null;
        startAndSpeak(voice(440, 660), "A4 E5");
        send(AssistantService.ACTION_STOP);
        await(() -> read(note()).contains("- [>]"));
        // The fallback title keeps its trailing space, which is why two spaces come before the
        // stamp, and the summary bullet is the transcript text "A4 E5".
        assertTrue(read(note()), read(note()).startsWith("# [0:00:00 - 0:00:01]  " + field(svc.get(), "sessionStamp")
            + "\n\n> AI Summary\n\n- A4 E5\n\n"));
    }

    @Test
    public void nonstopSpeechIsCutIntoSegmentsOfAtMostTwoSeconds() throws Exception {
        send(AssistantService.ACTION_START);
        mic.speak(tone(440, 3f, 16000));
        // A 3 s tone with no silence is cut at 2 s, leaving a 1 s second segment.
        await(() -> buffer().equals("[0:00:00 - 0:00:02] A4\n[0:00:02 - 0:00:03] A4\n"));
    }

    @Test
    public void endWritesFinalNoteAndStopsTheService() throws Exception {
        startAndSpeak(tone(440, 1f, 16000), "A4");
        send(AssistantService.ACTION_END);
        await(() -> read(note()).contains("- [>] 录音原文\n\n  [0:00:00 - 0:00:01] A4"));
        // END both finalizes the note and stops the service itself, which also clears sRunning.
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        assertFalse(AssistantService.sRunning);
    }

    private List<String> actions() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        List<String> titles = new ArrayList<>();
        for (Notification.Action a : shadowOf(nm).getNotification(77).actions) titles.add(a.title.toString());
        return titles;
    }

    @Test
    public void notificationActionsFollowTheStateAndViewOpensTheNote() throws Exception {
        send(AssistantService.ACTION_START);
        // Only the second action is checked against the state below: Pause while recording, Resume
        // while paused, Start after stop.
        assertEquals(List.of("view", "Pause", "Stop", "Settings"), actions());
        send(AssistantService.ACTION_PAUSE);
        assertEquals("Resume", actions().get(1));
        send(AssistantService.ACTION_STOP);
        assertEquals("Start", actions().get(1));
        await(() -> read(note()).contains("- [>]"));

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Intent view = shadowOf(shadowOf(nm).getNotification(77).actions[0].actionIntent).getSavedIntent();
        // The view action's intent carries the note's file name, and opening MainActivity with it
        // shows the file's full text.
        assertEquals(note().getName(), view.getStringExtra("view_asst"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        assertEquals(read(note()), shown(activity));

        send(AssistantService.ACTION_GUIDE);
        Intent guide = shadowOf(app).getNextStartedActivity();
        // GUIDE opens the system screen that asks to ignore battery optimizations for this
        // package.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, guide.getAction());
        assertEquals("package:app.fentelix.meeting", guide.getDataString());
    }

    @Test
    public void stopTranscribesQueuedAndUnfinishedSpeechIntoTheFinalNote() throws Exception {
        // With quiet set, reads return 0 bytes once the audio runs out instead of silence, so
        // nothing after the E5 tone ends its segment before STOP.
        mic.quiet = true;
        send(AssistantService.ACTION_START);
        // A4 closes a segment on the silence after it; E5 is still being recorded at STOP.
        mic.speak(concat(tone(440, 1f, 16000), silence(1f, 16000), tone(660, 0.5f, 16000)));
        await(mic::idle);
        send(AssistantService.ACTION_STOP);
        await(() -> read(note()).contains("- [>]"));
        // Both the queued A4 segment and the unfinished E5 reach the final note.
        assertTrue(read(note()), read(note()).contains("- [>] 录音原文\n\n  [0:00:00 - 0:00:01] A4\n  [0:00:01 - 0:00:01] E5\n"));
    }

    /** A microphone that another app holds: AudioRecord cannot be set up. */
    @Implements(AudioRecord.class)
    public static class HeldMicrophone {
        @Implementation
        protected int native_setup(Object record, Object attributes, int[] rate, int channelMask, int indexMask,
                int format, int bufferSize, int[] session, Parcel source, long nativeRecord, int historyMs, int halFlags) {
            // The parameter list must match the platform's native_setup signature for this shadow
            // method to take effect.
            return AudioRecord.ERROR;
        }
    }

    @Test
    @Config(shadows = HeldMicrophone.class)
    public void startWithAHeldMicrophoneLeavesTheServiceIdleAndTheNextStartTriesAgain() throws Exception {
        send(AssistantService.ACTION_START);
        assertFalse(AssistantService.sRunning);
        send(AssistantService.ACTION_START);
        assertEquals("Start", actions().get(1));
        // Neither attempt leaves a segment worker behind.
        assertNull(field(svc.get(), "segWorker"));
    }

    @Test
    public void longNotesSplitIntoCrossLinkedPartsAndShorterLiveTextIsNotWritten() throws Exception {
        // Invoked by reflection; the stamp read next comes from the round it sets up.
        call(svc.get(), "startAll");
        String stamp = (String) field(svc.get(), "sessionStamp");
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 60; i++) lines.append("x".repeat(999)).append('\n');
        call(svc.get(), "writeTranscript", lines.toString(), false);
        String p1 = read(note()), p2 = read(new File(notes(), "assistant-" + stamp + "-2.md"));
        assertTrue(p1.contains("> 本场较长，已分 2 段：assistant-" + stamp + "-2.md\n"));
        // The continuation heading uses the first 20 characters of the text, followed by （续 2） and
        // the stamp.
        assertTrue(p2.startsWith("# " + "x".repeat(20) + "（续 2） " + stamp + "\n\n> 上一段：assistant-" + stamp + ".md\n"));
        // The cut moved back to the newline that ends line 50.
        assertEquals(50, p1.split("x{999}", -1).length - 1);
        assertEquals(10, p2.split("x{999}", -1).length - 1);

        // Live text shorter than what is already written leaves the note unchanged.
        call(svc.get(), "writeTranscript", "short", false);
        assertEquals(p1, read(note()));
        call(svc.get(), "writeTranscript", "y".repeat(60000), false);
        // A single 60,000-char line with no newline is cut at exactly 50,000 chars.
        assertEquals(50000, read(note()).split("\n  ")[1].trim().length());
    }

    @Test
    public void titleAndSummaryRules() throws Exception {
        AssistantService s = svc.get();
        titleReply = "“Quoted”";
        // Curly quotes are stripped from the title reply.
        assertEquals("Quoted", call(s, "aiTitle", "[0:00:00 - 0:00:01] body"));
        titleReply = "t".repeat(41);
        // A 41-char reply is not used; the title falls back to text that keeps the leading
        // timestamp and its space.
        assertEquals("[0:00:00 - 0:00:01] ", call(s, "aiTitle", "[0:00:00 - 0:00:01] body text"));
        assertEquals("Hello world", call(AssistantService.class, "firstLine", "[0:00:00 - 0:00:01]\n## **Hello** world"));

        summaryReply = "摘要：- kept";
        // A leading 摘要： label is removed from the summary reply.
        assertEquals("- kept", call(s, "aiSummary", "any text"));
        titleReply = null;
        // The chat server now fails, and the expected list leaves out "ok." and "Sixth.", which
        // fixes which sentences the extractive fallback keeps.
        assertEquals("- First one.\n- Second!\n- Fourth?\n- Fifth.", call(s, "aiSummary",
            "[0:00:00 - 0:00:01] First one. Second! ok.\n[0:00:02 - 0:00:03] Fourth? Fifth. Sixth."));

        // Over 5000 chars: one request per chunk, then one that merges the labelled lists.
        titleReply = "x";
        summaryReply = "- part";
        // 60 lines of 100 chars make 6000 chars, over 5000, so two chunk requests plus one merge
        // give 3 requests.
        String longBody = ("y".repeat(99) + "\n").repeat(60);
        int before = chat.getRequestCount();
        assertEquals("- part", call(s, "aiSummary", longBody));
        assertEquals(3, chat.getRequestCount() - before);

        // 3725000 ms is 1 h 2 min 5 s; clock pads the hours to two digits and hms does not.
        assertEquals("01:02:05", call(AssistantService.class, "clock", 3725000L));
        assertEquals("1:02:05", call(AssistantService.class, "hms", 3725));
    }
}

/*
 * Runs a foreground service that records the microphone, cuts the audio into voiced segments by a
 * loudness threshold, transcribes each segment on a worker thread and keeps the timestamped text
 * in Markdown notes. The capture thread only reads PCM and queues segments. The worker transcribes
 * them and appends lines to a shared buffer, guarded by a round token, and throttled writes
 * overwrite the round's note files plus a workspace mirror. Notification buttons drive start,
 * pause and stop through onStart. Stopping a round first lets the queue drain, then a final write
 * adds an AI summary, may use an AI title, and splits long text across several files.
 */
package app.fentelix.meeting;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Assistant mode — daily VAD capture, sherpa sentence/turn output.
 */
public class AssistantService extends Service {
    /**
     * Each action string is matched in onStart; the notification's buttons send START, PAUSE, STOP
     * and GUIDE back to this same service.
     */
    public static final String ACTION_START  = "app.fentelix.meeting.START_ASSIST";
    public static final String ACTION_PAUSE  = "app.fentelix.meeting.PAUSE_ASSIST";
    public static final String ACTION_STOP   = "app.fentelix.meeting.STOP_ASSIST";
    public static final String ACTION_END    = "app.fentelix.meeting.END_ASSIST";
    public static final String ACTION_GUIDE  = "app.fentelix.meeting.ASSIST_GUIDE";

    /**
     * One id is shared by startForeground and every updNotif, so each update replaces the single
     * foreground notification instead of adding another.
     */
    private static final int    NOTIF_ID   = 77;
    private static final String CHANNEL    = "fentelix_assistant";

    /**
     * running means capture is active for the current round. stopped marks a round ended by
     * finishRound; notif uses it to show "Stopped" rather than idle, and finishRound uses it to
     * ignore a repeated stop. sRunning mirrors running for readers outside this instance.
     */
    private volatile boolean running = false, stopped = false;
    public static volatile boolean sRunning = false;
    /**
     * The worker keeps polling while this is true or while segments remain queued; stopSegWorker
     * clears it.
     */
    private volatile boolean segWorkerAlive = false;
    private volatile Thread segWorker = null;

    /**
     * While set, captureLoop sleeps in 200 ms steps instead of reading, and the notification shows
     * the paused state.
     */
    private volatile boolean paused = false;

    /**
     * The frame is chosen by dotPhase modulo the array length, so the phase can never index past
     * the end.
     */
    private static final String[] DOT_ANIM = {"", "·", "··", "···"};
    private int dotPhase = 0;
    /**
     * Set by startAll and used both for the elapsed text and as the chronometer base; 0 means no
     * round has started and shows 00:00:00.
     */
    private long startedAt = 0L;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every second on the main looper and stops rescheduling once running is false.
     * While paused it keeps ticking with phase 0, so the elapsed time in the notification still
     * refreshes.
     */
    private final Runnable dotRunnable = new Runnable() {
        @Override public void run() {
            if (!running) return;
            dotPhase = paused ? 0 : ((dotPhase + 1) % DOT_ANIM.length);
            updNotif();
            uiHandler.postDelayed(this, 1000);
        }
    };
    /**
     * Any pending copy is removed before posting, so a repeated START or a resume never leaves two
     * loops that would advance the dots twice per second.
     */
    private void startDotLoop() { uiHandler.removeCallbacks(dotRunnable); uiHandler.post(dotRunnable); }

    private AudioRecord audioRecord;
    private volatile Thread capture;
    /**
     * Holds the original text of the most recently written part; the notification's view action
     * passes it along as an extra. It is cleared when a round starts or finishes.
     */
    public static volatile String lastText = "";
    /**
     * The round's transcript, one "[start - end] sentence" line per segment. Every read and write
     * synchronizes on this object, because the worker appends while other threads take snapshots.
     */
    private final StringBuilder text = new StringBuilder();
    /**
     * At 16000 samples per second and 16-bit mono, one second of audio is 32000 bytes; that is the
     * divisor for segment stamps and the WAV byte rate.
     */
    private static final int SR = 16000;
    private static final String TRANS_URL = "https://api.voice-notes.example/asr/transcribe?engine=16k_zh";

    /**
     * Total bytes of voiced audio handed to processSeg this round. Because silent reads never
     * enter a segment, stamps count speech time only, not wall time.
     */
    private volatile long segBytes = 0;
    private String sessionStamp = "", sessionTitle = "";
    private volatile long lastLiveWrite = 0;
    private volatile long roundToken = 0;    // 本轮代号：开始/结束一轮时自增，旧轮后到结果丢弃（防跨轮回流）
    private volatile int lastLenWritten = -1;// 上次落地长度（非终稿时文本变短则跳过写入）
    /**
     * When voicedOut is non-null, each cut segment is appended to it, and stopCapture later
     * rewrites the WAV header of wavFile with the final size.
     */
    private File wavFile; private FileOutputStream voicedOut;
    private volatile String lastMdPath = "";
    /**
     * Gathers every voiced read of the round under its own lock; startAll resets it.
     */
    private MediaRecorder recorder; private final ByteArrayOutputStream fullPcm = new ByteArrayOutputStream();
    /**
     * A read counts as voiced when its RMS is above this value; for example, samples all at plus
     * or minus 500 give RMS 500, which is voiced.
     */
    private static final float VAD_RMS = 350f;
    private static final int PART_LIMIT = 50000;        // 单个 md 约 5 万字，到上限自动另起下一段
    private int partCounter = 1;                        // 当前第几段（从 1 起）
    private volatile String lastMdName = "";            // 最近落地的 md 文件名（供通知的 view 动作）
    /**
     * Unbounded hand-off from the capture thread to the worker, so capture never waits on
     * transcription.
     */
    private final java.util.concurrent.LinkedBlockingQueue<byte[]> segQueue =
        new java.util.concurrent.LinkedBlockingQueue<>();

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * stopAll halts capture and the worker and, if a round was still running, starts its final
     * write on a separate thread.
     */
    @Override public void onDestroy() {
        Log.i("FentelixAsst", "onDestroy");
        stopAll();
        super.onDestroy();
    }

    /**
     * Formats elapsed milliseconds as zero-padded hours, minutes and seconds; negative input is
     * clamped to zero, and 3725000 ms gives "01:02:05".
     */
    private static String clock(long ms) {
        if (ms < 0) ms = 0;
        long s = ms/1000, h = s/3600, m = (s%3600)/60, sec = s%60;
        return String.format(Locale.US, "%02d:%02d:%02d", h, m, sec);
    }

    /**
     * Every command first promotes the service to the foreground with the current notification,
     * before any other work. If that throws, the service stops itself and ignores the command. A
     * null intent only refreshes the foreground state.
     */
    @Override public void onStart(Intent intent, int startId) {
        // On API 26 and later a notification needs its channel to exist before startForeground
        // posts it.
        createChannel();
        String act = intent == null ? "null" : intent.getAction();
        try {
            startForeground(NOTIF_ID, notif());
            Log.i("FentelixAsst", "onStart action=" + act + " -> startForeground OK");
        } catch (Throwable fe) {
            Log.e("FentelixAsst", "startForeground FAIL: " + fe.getMessage());
            try { stopSelf(); } catch (Throwable ignore) {}
            return;
        }
        if (intent == null) return;
        if (ACTION_START.equals(act)) {
            Log.i("FentelixRes", "onStart ACTION_START running=" + running, new Throwable());
            // A START while already running only clears the pause and restarts the dot loop, so it
            // never resets the text or opens a second AudioRecord.
            if (!running) startAll(); else { paused = false; updNotif(); startDotLoop(); }
        } else if (ACTION_PAUSE.equals(act)) {
            // PAUSE toggles. Pausing writes the current text to disk without clearing it, so the
            // note is current while idle; resuming only restarts the dot loop, and capture picks
            // up again on its own.
            if (!paused) { paused = true; commitTranscript(); } else { paused = false; startDotLoop(); }
            updNotif();
        } else if (ACTION_STOP.equals(act)) {
            Log.i("FentelixRes", "onStart ACTION_STOP running=" + running, new Throwable());
            Log.i("FentelixAsst", "ACTION_STOP -> finishRound");
            // STOP ends the round but keeps the service and its notification alive showing
            // "Stopped"; END also stops the service itself.
            finishRound();
        } else if (ACTION_END.equals(act)) {
            Log.i("FentelixAsst", "ACTION_END -> stopAll+stopSelf");
            stopAll(); stopSelf();
        } else if (ACTION_GUIDE.equals(act)) {
            openGuide();
        }
    }

    /**
     * Resets all per-round state, bumps the round token, starts the worker, writes a placeholder
     * note, then opens the microphone and starts the capture thread. A second call while running
     * returns at once.
     */
    private void startAll() {
        if (running) { Log.i("FentelixRes", "startAll SKIPPED already running", new Throwable()); return; }
        Log.i("FentelixRes", "RESET text by startAll", new Throwable());
        running = true; sRunning = true; stopped = false; paused = false;
        prefSet("fs_assistant_running", "1");
        startedAt = System.currentTimeMillis();
        sessionStamp = new SimpleDateFormat("yyMMdd-HHmmss", Locale.US).format(new Date());
        sessionTitle = "";
        roundToken++;                 // 新一轮：旧轮延迟回来的段/回调一律丢弃
        lastLenWritten = -1;          // 新一轮重置，首笔必落
        partCounter = 1;
        segBytes = 0;                 // 每轮时间戳从 0:00:00 起
        lastMdName = "";
        // Clearing under the text lock keeps a worker append from interleaving with the reset.
        synchronized (text) { text.setLength(0); lastText = ""; }
        segQueue.clear();
        // The worker is started before the capture thread, so the very first cut segment already
        // has a consumer.
        startSegWorker();
        // 立即落一个占位 md，原文 (no text)，让用户一开始就能看到
        try {
            // This name equals partFileName(sessionStamp, 1), so the first live write overwrites
            // the placeholder rather than creating a second file.
            File f = new File(notesDir(), "assistant-" + safeName(sessionStamp) + ".md");
            try (FileOutputStream fo = new FileOutputStream(f)) {
                fo.write(("# Assistant " + sessionStamp + "\n\n- [v] 录音原文\n\n  (no text)\n").getBytes("UTF-8"));
            }
            lastMdPath = f.getAbsolutePath();
        } catch (Throwable e) { Log.e("FentelixAsst", "init md: " + e.getMessage()); }
        synchronized (fullPcm) { fullPcm.reset(); }

        try {
            // The buffer is twice the platform minimum to leave headroom between the 0.5 s reads.
            int bufSize = AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SR,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize * 2);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                // On init failure stopCapture clears running and stops the worker that was already
                // started, so no thread is left behind.
                Log.e("FentelixAsst", "AudioRecord init failed"); audioRecord = null; stopCapture(); return;
            }
            audioRecord.startRecording();
            capture = new Thread(this::captureLoop);
            capture.start();
            Log.i("FentelixAsst", "startAll OK, capture thread started");
            startDotLoop();
            updNotif();
        } catch (Throwable e) { Log.e("FentelixAsst", "startAll: " + e.getMessage()); stopCapture(); }
    }

    /** 轻量捕获线程：读 PCM 立即入队, 不做任何同步转写即回到 read()。 */
    private void captureLoop() {
        // 16000 bytes per read is 8000 samples, which is 0.5 s of audio per read.
        byte[] buf = new byte[SR];
        final int silenceNeed = 2;                  // 静音 ≥2 个 read() (1s) 即切段
        final int SEG_MAX = 64000;                  // 单段硬上限 2s，防一直说不停处理堆在场不渲染
        ByteArrayOutputStream seg = new ByteArrayOutputStream();
        // inSpeech marks an open segment, and silentChunks counts quiet reads since the last
        // voiced one.
        boolean inSpeech = false; int silentChunks = 0;

        while (running) {
            if (audioRecord == null) break;
            // The open segment is kept across a pause and simply continues after resume.
            if (paused) { try{Thread.sleep(200);}catch(Exception e){} continue; }
            int n = audioRecord.read(buf, 0, buf.length);
            if (n <= 0) continue;
            float rms = rms(buf, n);
            boolean voiced = rms > VAD_RMS;

            // Only voiced reads enter the segment and fullPcm, so silent gaps are dropped from
            // both the audio and the timestamps.
            if (voiced) {
                inSpeech = true; silentChunks = 0;
                seg.write(buf, 0, n);
                synchronized (fullPcm) { fullPcm.write(buf, 0, n); }
            } else if (inSpeech) silentChunks++;
            if (inSpeech) {
                // Example: voiced, voiced, quiet, quiet queues a 1 s segment after the second
                // quiet read. A voiced read resets the count, so a single quiet read never cuts.
                // Continuous speech is cut every 64000 bytes, which is four reads.
                if (silentChunks >= silenceNeed || seg.size() >= SEG_MAX) {
                    byte[] s = seg.toByteArray(); seg.reset();
                    inSpeech = false; silentChunks = 0;
                    if (s.length > 0) {
                        segQueue.add(s);                    // 入队 → worker 异步转写（绝不阻塞）
                        if (voicedOut != null) try { voicedOut.write(s); } catch (Throwable e){}
                    }
                }
            }
        }
        // 收尾：把捕获途中残留的语音段也入队，并写入 voicedOut
        if (seg.size() > 0) {
            // When running turns false mid-segment the remainder is queued here; stopCapture joins
            // this thread before stopping the worker, so the worker still picks it up.
            byte[] s = seg.toByteArray(); segQueue.add(s);
            if (voicedOut != null) try { voicedOut.write(s); } catch (Throwable e){}
        }
    }

    /** 异步转写工作线程：从队列取段，边录边把句落进 md。 */
    private void startSegWorker() {
        // Set before the thread starts, so the loop condition already holds at its first check.
        segWorkerAlive = true;
        segWorker = new Thread(() -> {
            // The loop ends only when the flag is false and the queue is empty at the same time.
            while (segWorkerAlive || !segQueue.isEmpty()) {
                byte[] s;
                // The 300 ms timeout bounds how long the worker takes to notice segWorkerAlive
                // turning false. An interrupt just loops back to that check, and the worker leaves
                // only once the queue is empty.
                try { s = segQueue.poll(300, TimeUnit.MILLISECONDS); } catch (InterruptedException ie) { continue; }
                // A null result means the 300 ms poll timed out with nothing queued.
                if (s == null) continue;
                // Each segment has its own try, so one failing segment never ends the worker
                // thread.
                try { processSeg(s); }
                catch (Throwable t) {
                    Log.e("FentelixAsst", "seg ERR: " + t.getClass().getSimpleName() + " " + t.getMessage());
                }
            }
        }, "assist-seg-worker");
        segWorker.start();
    }

    private void stopSegWorker() {
        segWorkerAlive = false;
        // The field is nulled before the interrupt. The interrupt wakes a waiting poll, and the
        // loop then sees segWorkerAlive false. Segments still queued are transcribed first, and
        // the worker is waited for, so the round's text holds them.
        Thread w = segWorker; segWorker = null;
        if (w != null) try { w.interrupt(); w.join(); } catch (Throwable e) {}
        // By this point the worker has emptied the queue; the clear drops anything queued after it
        // exited.
        segQueue.clear();
    }

    /** 转写一段 + 句（独立 catch：单段 OOM/失败绝不杀 app、绝不让录音溜走） */
    private void processSeg(byte[] s) {
        // 4800 bytes is 2400 samples, and a null segment is skipped by the same check.
        if (s == null || s.length < 4800) return;   // 跳过 <0.15s 噪声
        // The token is captured before the slow transcription and compared under the text lock, so
        // a segment that finishes after finishRound or the next startAll is dropped.
        final long rt = roundToken;                 // 本轮令牌
        try {
            // Example: segBytes 64000 and a 48000-byte segment give sStart 2 and sEnd 3, so
            // "[0:00:02 - 0:00:03]". The counter advances even when transcription returns nothing,
            // so later stamps still include that audio. Integer division can give a short segment
            // the same start and end second.
            int sStart = (int)(segBytes / 32000);
            segBytes += s.length;
            int sEnd = (int)(segBytes / 32000);
            float[] pcm = bytesToFloat(s);
            // Any stored language other than "zh" is passed as "en".
            String lang = "zh".equals(prefGet("fs_asr_lang", "zh")) ? "zh" : "en";
            String sent = SherpaTranscriber.transcribePcm(pcm, lang, AssistantService.this);
            Log.i("FentelixAsst", "transcribeSeg pcm="+s.length+" lang="+lang+" -> "+(sent==null?"NULL":"len="+sent.trim().length()));
            if (sent == null || sent.trim().isEmpty()) return;   // 转写失败：录音丢不了, 继续
            String displayOne = "[" + hms(sStart) + " - " + hms(sEnd) + "] " + sent.trim();
            synchronized (text) {
                if (rt != roundToken) { Log.i("FentelixRes","discard stale seg rt="+rt+" cur="+roundToken); return; }
                text.append(displayOne).append("\n");
            }
            // The whole trimmed buffer is passed on, so every write holds all of the text so far
            // rather than only the new line.
            String snap; synchronized (text) { snap = text.toString().trim(); }
            liveUpdate(snap);                                  // 节流落盘
        } catch (Throwable t) {
            Log.e("FentelixAsst", "seg ERR: " + t.getClass().getSimpleName() + " " + t.getMessage());
        }
    }
    /**
     * Segment stamps take whole seconds and do not pad hours, so 3725 gives "1:02:05".
     */
    private static String hms(int sec) {
        // Negative input is clamped to zero before formatting.
        if (sec < 0) sec = 0;
        return String.format(Locale.US, "%d:%02d:%02d", sec/3600, (sec%3600)/60, sec%60);
    }

    /** 节流落盘 + 通知主线程（回忆 pending） */
    private void liveUpdate(String snap) {
        if (snap == null || snap.isEmpty()) return;
        long now = System.currentTimeMillis();
        if (now - lastLiveWrite < 1500) return;        // ≥1.5s 刷一次
        lastLiveWrite = now;
        // The file write runs on its own thread, so the worker is not held up by disk I/O.
        new Thread(() -> writeTranscript(snap, false)).start();
        MainActivity ma = MainActivity.getInstance();
        if (ma != null && sessionStamp != null && !sessionStamp.isEmpty()) {
            // MainActivity receives the snapshot keyed by the round's stamp, but only when an
            // instance exists and the stamp is set.
            ma.dispatchAssistantNote(sessionStamp, snap);
        }
    }

    /**
     * Decodes little-endian signed 16-bit samples into floats in [-1, 1); an odd trailing byte is
     * ignored.
     */
    private static float[] bytesToFloat(byte[] b) {
        int n = b.length / 2;
        float[] r = new float[n];
        for (int i = 0; i < n; i++) {
            // The low byte is masked to stop sign extension, while the shifted high byte keeps the
            // sign; bytes 0x00 and 0x40 give 16384, which maps to 0.5.
            short v = (short)((b[i*2] & 0xFF) | (b[i*2+1] << 8));
            r[i] = v / 32768.0f;
        }
        return r;
    }


    private void stopCapture() {
        uiHandler.removeCallbacks(dotRunnable); dotPhase = 0;
        // running is cleared first so captureLoop and the dot loop leave their loops. The capture
        // thread gets up to 800 ms to finish, and to queue its last segment, before the worker is
        // stopped and AudioRecord is stopped and released.
        running = false; sRunning = false;
        prefSet("fs_assistant_running", "0");
        if (capture != null) {
            // The join is capped at 800 ms, so stopping never hangs on a blocked read; the
            // reference is dropped either way.
            try { capture.join(800); } catch (Exception e) {}
            capture = null;
        }
        stopSegWorker();                 // 转写完队列里的段再停止转写线程
        if (audioRecord != null) {
            try { audioRecord.stop(); audioRecord.release(); } catch (Exception e) {}
            audioRecord = null;
        }
        if (recorder != null) {
            try { recorder.stop(); recorder.release(); } catch (Throwable e) {}
            recorder = null;
        }
        if (voicedOut != null) {
            try { voicedOut.flush(); voicedOut.close(); } catch (Throwable e) {}
            try {
                if (wavFile != null && wavFile.exists()) {
                    // File length minus the 44-byte header gives the data size, and the header is
                    // rewritten in place at offset 0 with it.
                    int pcmSize = (int)(wavFile.length() - 44);
                    java.io.RandomAccessFile raf = new java.io.RandomAccessFile(wavFile, "rw");
                    raf.seek(0); raf.write(wavHeader(pcmSize)); raf.close();
                }
            } catch (Throwable e) {}
            voicedOut = null;
        }
    }

    /**
     * Builds the 44-byte PCM WAV header: RIFF size is data plus 36, a 16-byte fmt chunk, format 1,
     * one channel, 16000 Hz, byte rate 32000, block align 2 and 16 bits. For 32000 data bytes the
     * RIFF size is 32036.
     */
    private static byte[] wavHeader(int pcmSize) {
        byte[] h = new byte[44];
        wstr(h,0,"RIFF"); wint(h,4,pcmSize+36); wstr(h,8,"WAVE"); wstr(h,12,"fmt ");
        wint(h,16,16); wshort(h,20,1); wshort(h,22,1); wint(h,24,SR);
        wint(h,28,32000); wshort(h,32,2); wshort(h,34,16); wstr(h,36,"data"); wint(h,40,pcmSize);
        return h;
    }

    private void stopAll() {
        // running is read before stopCapture clears it, so only a round that was actually
        // recording gets a final write; it runs on its own thread without the stop broadcast, and
        // the text buffer is not cleared.
        boolean wasRunning = running;
        stopCapture();
        if (wasRunning) {
            String fin; synchronized (text) { fin = text.toString().trim(); }
            new Thread(() -> finalizeAssistant(fin, false)).start();
        }
    }

    /** 出轮 finalize：用文本快照覆写终稿（标题/分节/Summary 全刷新），按需广播停止 */
    private void finalizeAssistant(String snap, boolean broadcastStopped) {
        writeTranscript(snap, true);
        if (broadcastStopped) broadcastStopped();
    }

    /** 暂停 commit：落当前已转写文本，不清空缓冲，恢复后继续追加 */
    private void commitTranscript() {
        String snap;
        synchronized (text) { snap = text.toString().trim(); }   // 只读快照，绝不清空
        if (snap.isEmpty()) { Log.i("FentelixAsst", "pause: 无文本，跳过落盘"); return; }
        new Thread(() -> writeTranscript(snap, false)).start();
        MainActivity ma = MainActivity.getInstance();
        if (ma != null && sessionStamp != null && !sessionStamp.isEmpty())
            ma.dispatchAssistantNote(sessionStamp, snap);
    }

    /**
     * Uses the app's external documents folder, or the internal files folder when that is
     * unavailable, and creates it on each call.
     */
    private File notesDir() {
        File dir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (dir == null) dir = getFilesDir();
        if (dir != null) dir.mkdirs();
        return dir;
    }

    /**
     * Renders the snapshot into one or more Markdown files named by the round's stamp, overwriting
     * each whole, and mirrors each to the workspace voice folder. Live writes use the [v] marker
     * and no summary. The final write adds an AI summary, may use an AI title, uses the [>] marker
     * and stores the title and text in prefs.
     */
    private void writeTranscript(String fullText, boolean isFinal) {
        // The round's stamp is read once, so a slow final write keeps to its own round's files
        // even after the next round has started.
        final String stamp = sessionStamp;
        try {
            if (fullText == null) fullText = "";
            File dir = notesDir();
            // 非终稿时文本比上次落地的短则跳过，避免回退
            if (!isFinal && lastLenWritten >= 0
                    && fullText.trim().length() < lastLenWritten) {
                // Example: the last write stored 120 characters, so a live snapshot of 100 is
                // skipped. The -1 set by startAll lets the first write through, and final writes
                // are never skipped here.
                Log.i("FentelixRes", "writeTranscript SKIP shrink len=" + fullText.trim().length() + " last=" + lastLenWritten);
                return;
            }
            // ── finalize 止损：新快照若短于已落 md 的原文，回填（不把 finalize 自己打短） ──
            File firstFile = new File(dir, partFileName(stamp, 1));
            if (isFinal) {
                // Reads only the mirror of part 1, and only text after the [>] marker, which only
                // an earlier final write leaves. If that text is longer, the final write keeps it
                // instead of the snapshot.
                String prev = readLongestExistingOriginal(firstFile.getName());
                if (prev != null && prev.trim().length() > fullText.trim().length()) {
                    Log.i("FentelixRes", "writeTranscript finalize recover prev=" + prev.trim().length() + " > snap=" + fullText.trim().length());
                    fullText = prev.trim();
                }
            }
            String title;
            // The AI title is requested only on the final write; live writes take the first
            // content line instead.
            if (isFinal && !aiTitle(fullText).isEmpty()) title = aiTitle(fullText);
            else title = firstLine(fullText);
            if (title == null || title.isEmpty()) title = "assistant";
            // 会话标题未定时才定
            if (sessionTitle == null || sessionTitle.isEmpty()) sessionTitle = title;

            // The current time is used only when the round has no stamp.
            String ts = stamp == null || stamp.isEmpty()
                ? new SimpleDateFormat("yyMMdd-HHmmss", Locale.US).format(new Date())
                : stamp;
            // AI Summary 只在终稿时生成，暂停/实时落盘不调
            String summary = isFinal ? aiSummary(fullText) : "";

            // ── 切段：> PART_LIMIT 字符自动拆成多个 md（assistant-<日期>[-2] 等）──
            String[] chunks = splitParts(fullText, PART_LIMIT);
            // Empty text still produces one part, which shows "(no text)".
            if (chunks.length == 0) chunks = new String[]{ "" };
            int nParts = chunks.length;
            String lastName = "";
            String lastOriginal = "";
            for (int i = 0; i < nParts; i++) {
                String orig = chunks[i].trim();
                boolean isFirst = (i == 0);
                boolean isLast  = (i == nParts - 1);
                // Later parts append their number to the heading, so the third part is headed with
                // the title followed by the continuation mark and 3.
                String h1 = isFirst ? title : (title + "（续 " + (i+1) + "）");
                StringBuilder sb = new StringBuilder();
                sb.append("# ").append(h1).append(" ").append(ts).append("\n\n");
                if (isFirst && summary != null && !summary.isEmpty()) {
                    sb.append("> AI Summary\n\n").append(summary).append("\n\n");
                }
                // 分段交叉引用：多段时第 1 段列全部分段，其余段指回上一段
                if (nParts > 1) {
                    if (isFirst) {
                        // Example with three parts: part 1 lists the -2 and -3 file names, part 2
                        // points back to part 1's file, and part 3 points back to part 2's.
                        sb.append("> 本场较长，已分 ").append(nParts).append(" 段：");
                        for (int k = 2; k <= nParts; k++) {
                            sb.append(partFileName(stamp, k)).append(k == nParts ? "" : " / ");
                        }
                        sb.append("\n\n");
                    } else {
                        sb.append("> 上一段：").append(partFileName(stamp, i)).append("\n\n");
                    }
                }
                // readLongestExistingOriginal looks only for the [>] marker, so only final files
                // can feed the recovery above.
                sb.append(isFinal ? "- [>] 录音原文\n\n  " : "- [v] 录音原文\n\n  ");
                // Each transcript line is indented two spaces so it stays inside the list item.
                sb.append(orig.isEmpty() ? "(no text)" : orig.replace("\n", "\n  "))
                  .append("\n");

                String name = partFileName(stamp, i + 1);
                File f = new File(dir, name);
                try (FileOutputStream fo = new FileOutputStream(f)) {
                    fo.write(sb.toString().getBytes("UTF-8"));
                }
                // 同步一份到 workspace 的 fentelix voice/<同名>
                try {
                    // A failed mirror is logged and skipped; the copy in the notes folder is
                    // already written.
                    File workspaceDir = FentelixFsBridge.workspace(AssistantService.this);
                    File voiceDir = new File(workspaceDir, "fentelix voice"); voiceDir.mkdirs();
                    File mirror = new File(voiceDir, name);
                    try (FileOutputStream mo = new FileOutputStream(mirror)) { mo.write(sb.toString().getBytes("UTF-8")); }
                    Log.i("FentelixAsst", "workspace copy " + mirror.getAbsolutePath() + " len=" + sb.length() + " part=" + (i+1) + "/" + nParts);
                } catch (Throwable e) { Log.i("FentelixAsst", "workspace copy ERR"); }
                lastName = name;
                lastOriginal = orig;
            }
            // A write from a round that has since been replaced leaves the new round's state alone.
            if (stamp.equals(sessionStamp)) {
                lastMdPath = new File(dir, lastName).getAbsolutePath();
                lastMdName = lastName;                  // 记录最后一段的文件名
                lastText = lastOriginal;
                // The full text length is stored, not the last part's length, since the shrink
                // check compares whole snapshots.
                lastLenWritten = fullText.trim().length();
            }

            if (isFinal) {
                // The title and full text are kept in prefs only for a final write.
                prefSet("fs_pending_assistant_title", title);
                prefSet("fs_pending_assistant_text", fullText);
            }
            partCounter = nParts;
            Log.i("FentelixAsst", "writeTranscript " + lastName + " parts=" + nParts + " len=" + fullText.length() + " summary=" + isFinal);
        } catch (Throwable e) {
            Log.e("FentelixAsst", "writeTranscript ERR: " + e.getClass().getSimpleName() + " " + e.getMessage());
        }
    }

    /** 生成第 n 段 md 的文件名：第 1 段无后缀，第 2 段起 -2、-3 ... */
    private String partFileName(String stamp, int n) {
        // For stamp S, part 1 is "assistant-S.md" and part 3 is "assistant-S-3.md".
        String ts = stamp == null || stamp.isEmpty()
            ? new SimpleDateFormat("yyMMdd-HHmmss", Locale.US).format(new Date()) : stamp;
        String base = "assistant-" + safeName(ts);
        return base + (n <= 1 ? "" : "-" + n) + ".md";
    }

    /** 按字符上限切段。≤ limit 不切；优先在换行处断避免拦句。 */
    private static String[] splitParts(String s, int limit) {
        if (s == null) return new String[0];
        if (s.length() <= limit) return new String[]{ s };
        java.util.List<String> parts = new java.util.ArrayList<>();
        int pos = 0;
        while (pos < s.length()) {
            int end = Math.min(pos + limit, s.length());
            if (end < s.length()) {
                int nl = s.lastIndexOf('\n', end);
                // Example with limit 50000: a newline at 49990 is 10 characters from the cut,
                // below 25000, so the part ends there and the next part starts with that newline.
                // A newline at 20000 is 30000 away, so the cut stays at 50000, mid-line.
                if (nl > pos && (end - nl) < limit / 2) end = nl;   // 只有换行离切口很近才在换行处断
            }
            parts.add(s.substring(pos, end));
            pos = end;
        }
        return parts.toArray(new String[0]);
    }

    /** 从 workspace 的 fentelix voice/<md> 中抽出已落的"原文"文本，用于 finalize 止损回填。失败返回 null。 */
    private String readLongestExistingOriginal(String orgFileName) {
        try {
            File dir = new File(FentelixFsBridge.workspace(AssistantService.this), "fentelix voice");
            File f = new File(dir, orgFileName);
            if (!f.exists()) return null;
            String body;
            try (FileInputStream fi = new FileInputStream(f)) {
                body = new String(readAll(fi), "UTF-8");
            }
            if (body.isEmpty()) return null;
            // 找 "- [>] 录音原文" 段（切段文件亦同模板）
            int from = body.toLowerCase().indexOf("- [>] 录音原文");
            if (from < 0) return null;
            String rest = body.substring(from + "- [>] 录音原文".length());
            StringBuilder orig = new StringBuilder();
            for (String ln : rest.split("\n")) {
                // Strips the two-space indent that writeTranscript adds and drops blank lines,
                // rebuilding the text one line per entry.
                if (ln.startsWith("  ")) ln = ln.substring(2);
                String t = ln.trim();
                if (t.isEmpty()) continue;
                if (orig.length() > 0) orig.append("\n");
                orig.append(t);
            }
            return orig.toString().trim();
        } catch (Throwable t) { Log.e("FentelixAsst","readLongestExistingOriginal ERR: " + t.getMessage()); return null; }
    }

    private static String firstLine(String s) {
        if (s == null) return "";
        // 跳过 [开始时间 - 结束时间] 时间戳，取首个真正有内容的行作标题
        for (String ln : s.split("\n")) {
            // The pattern needs a digit right after the bracket, so "[0:00:01 - 0:00:03] hello
            // there" becomes "hello there"; any other bracket characters are removed by the next
            // step.
            String t = ln.replaceAll("\\[\\d[^\\]]*\\]", "").trim();   // 去 [..] 时间戳（不卡具体时刻）
            if (t.isEmpty()) continue;
            t = t.replaceAll("[#>*`\\-\\[\\]]", "").trim();            // 去掉 md 标记字符
            // Titles are cut to at most 20 characters.
            return t.length() > 20 ? t.substring(0, 20) : t;
        }
        return "";
    }

    private static String safeName(String s) {
        // Each run of slashes, backslashes, colons, stars, question marks, quotes, angle brackets,
        // bars, hashes or whitespace becomes one underscore, and a null input becomes the text
        // "null".
        return String.valueOf(s).replaceAll("[\\\\/:*?\"<>|#\\s]+", "_");

    }

    private void finishRound() {
        // A repeated STOP after a finished round returns here. A STOP before any start still goes
        // on, but writes nothing because wasRunning is false.
        if (!running && stopped) { Log.i("FentelixRes","finishRound SKIPPED already stopped"); return; }
        Log.i("FentelixRes", "RESET text by finishRound running=" + running, new Throwable());
        boolean wasRunning = running;
        stopCapture();
        // This is bumped after stopCapture, which has let the worker transcribe the round's queue,
        // so any later segment of this round fails the token check in processSeg.
        roundToken++;                         // 终闸：今后从队列吐出的旧轮段一律被 processSeg 丢
        // The running preference is set back to "1" after stopCapture set it to "0".
        prefSet("fs_assistant_running", "1");
        String snap; synchronized (text) { snap = text.toString().trim(); }
        // The snapshot is taken before the clear, so the next round starts empty and the final
        // write works only from snap.
        synchronized (text) { text.setLength(0); lastText = ""; }
        stopped = true;
        updNotif();
        // 新 sessionStamp 留给下一轮（下一轮 startAll 自己重置）；本轮标题在 writeTranscript-final 落进标题
        if (wasRunning) new Thread(() -> finalizeAssistant(snap, true)).start();
    }

    private void broadcastStopped() {
        // setPackage limits delivery to this app's own receivers.
        try { sendBroadcast(new Intent("app.fentelix.meeting.ASSIST_STOPPED").setPackage(getPackageName())); }
        catch (Throwable e) {}
    }

    /**
     * Writes a single note named by title and a minute-level timestamp, with an AI summary and
     * title, and stores the pending title and text in prefs; any exception is swallowed.
     */
    private void saveDaily(String body) {
        String ts = new SimpleDateFormat("yyMMdd-HHmm", Locale.US).format(new Date());
        try {
            File dir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            if (dir == null) dir = getFilesDir();
            if (dir != null) dir.mkdirs();
            String summary = body.isEmpty() ? "" : aiSummary(body);
            String title = body.isEmpty() ? "" : aiTitle(body);
            if (title.isEmpty()) title = "assistant";
            // 写入 prefs 供后续读取
            prefSet("fs_pending_assistant_title", title);
            prefSet("fs_pending_assistant_text", body);
            File out = new File(dir, "assistant-" + title + "-" + ts + ".md");
            String sb = "# Assistant " + title + " " + ts + "\n\n"
                + (summary.isEmpty() ? "" : "> AI Summary\n\n" + summary + "\n\n")
                + "- [>] 录音原文\n\n  "
                + (body.isEmpty() ? "(no text)" : body.replace("\n", "\n  ")) + "\n";
            try (FileOutputStream fo = new FileOutputStream(out)) {
                fo.write(sb.getBytes("UTF-8"));
            }
            Log.i("FentelixAsst", "saved md: " + out.getAbsolutePath() + " len=" + body.length());
        } catch (Exception e2) {
        }
    }

    /**
     * Example: 12000 characters split into chunks of about 5000, each summarized and labelled by
     * its position, and the labelled list is then condensed into one summary. If that comes back
     * empty the labelled list itself is returned, and if no chunk gave points the extractive
     * fallback is used.
     */
    private String aiSummary(String body) {
        if (body == null || body.trim().isEmpty()) return "";
        String[] chunks = splitIntoChunks(body, 5000);
        if (chunks.length <= 1) {
            String s = summarizeChunk(body);
            return (s == null) ? "" : s;
        }
        StringBuilder partial = new StringBuilder();
        // idx advances for every non-empty chunk, even when its summary is empty, so labels keep
        // the chunk positions.
        int idx = 1;
        for (String ch : chunks) {
            if (ch == null || ch.trim().isEmpty()) continue;
            String s = summarizeChunk(ch);
            if (s != null && !s.trim().isEmpty()) {
                partial.append("【第 ").append(idx).append(" 段】\n").append(s).append("\n\n");
            }
            idx++;
        }
        if (partial.length() == 0) return fallbackSummary(body);
        String agg = aggregateSummary(partial.toString());
        if (agg == null || agg.trim().isEmpty()) return partial.toString().trim();
        return agg;
    }

    /**
     * Never returns null: on an error or an empty reply it returns the extractive fallback for the
     * same text.
     */
    private String summarizeChunk(String src) {
        try {
            String system = "你是摘要助手。根据下面的对话/语音转写，用中文提炼 3-6 条最重要的要点（每条一句话，用「- 」列表）。只输出要点列表，不要额外说明或标题。";
            // The request body is built by string concatenation, with JSONString escaping both the
            // instruction and the text.
            String json = "{\"model\":\"deepseek-chat\",\"messages\":[{\"role\":\"system\",\"content\":"
                + JSONString(system) + "},{\"role\":\"user\",\"content\":" + JSONString(src) + "}]}";
            String s = aiChat(json);
            if (s != null && !s.isEmpty()) return cleanSummary(s);
        } catch (Throwable t) {
            Log.e("FentelixAsst", "summarizeChunk ERR: " + t.getClass().getSimpleName() + " " + t.getMessage());
        }
        return fallbackSummary(src);
    }

    private String aggregateSummary(String partialsJoined) {
        try {
            String system = "你是摘要助手。下面是对一段长录音逐段提炼出的要点（每段 3-6 条）。请从整体出发，提炼出这段录音最重要的 3-6 条核心要点（每条一句话，用「- 」列表）。只输出要点列表，不要额外说明或标题。";
            // The aggregation input is capped at 20000 characters.
            String src = partialsJoined.length() > 20000 ? partialsJoined.substring(0, 20000) : partialsJoined;
            String json = "{\"model\":\"deepseek-chat\",\"messages\":[{\"role\":\"system\",\"content\":"
                + JSONString(system) + "},{\"role\":\"user\",\"content\":" + JSONString(src) + "}]}";
            String s = aiChat(json);
            if (s != null && !s.isEmpty()) return cleanSummary(s);
        } catch (Throwable t) {
            Log.e("FentelixAsst", "aggregateSummary ERR: " + t.getClass().getSimpleName() + " " + t.getMessage());
        }
        return "";
    }

    /**
     * POSTs the payload to the base URL from prefs plus the chat-completions path, with a 20 s
     * connect and 60 s read timeout. Any status other than 200, or any exception, gives an empty
     * string.
     */
    private String aiChat(String jsonPayload) {
        try {
            URL u = new URL(prefGet("fs_ai_base_url", "https://api.voice-notes.example/ai") + "/v1/chat/completions");
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            conn.setRequestMethod("POST"); conn.setDoOutput(true);
            conn.setConnectTimeout(20000); conn.setReadTimeout(60000);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = conn.getOutputStream()) { os.write(jsonPayload.getBytes("UTF-8")); }
            int code = conn.getResponseCode();
            if (code == 200) {
                String resp = new String(readAll(conn.getInputStream()), "UTF-8");
                return extractContent(new org.json.JSONObject(resp));
            }
            conn.disconnect();
        } catch (Throwable e) {
            Log.e("FentelixAsst", "aiChat ERR: " + e.getClass().getSimpleName() + " " + e.getMessage());
        }
        return "";
    }

    /**
     * Uses the same cut rule as splitParts: with a 5000 limit, it cuts at a newline only if one
     * lies less than 2500 characters before the limit.
     */
    private static String[] splitIntoChunks(String s, int maxChars) {
        if (s == null) return new String[0];
        if (s.length() <= maxChars) return new String[]{ s };
        java.util.List<String> parts = new java.util.ArrayList<>();
        int pos = 0;
        while (pos < s.length()) {
            int end = Math.min(pos + maxChars, s.length());
            if (end < s.length()) {
                int nl = s.lastIndexOf('\n', end);
                if (nl > pos && (end - nl) < maxChars / 2) end = nl;
            }
            parts.add(s.substring(pos, end));
            pos = end;
        }
        return parts.toArray(new String[0]);
    }

    /**
     * Takes choices[0].message.content. The text field of choices[0] is tried only when a message
     * object exists and its content is empty; everything else gives "".
     */
    private static String extractContent(org.json.JSONObject j) {
        try {
            org.json.JSONArray choices = j.optJSONArray("choices");
            if (choices != null && choices.length() > 0) {
                org.json.JSONObject msg = choices.optJSONObject(0).optJSONObject("message");
                if (msg != null) {
                    String c = msg.optString("content", "").trim();
                    if (!c.isEmpty()) return c;
                    String t = choices.optJSONObject(0).optString("text", "").trim();
                    if (!t.isEmpty()) return t;
                }
            }
        } catch (Throwable ignore) {}
        return "";
    }

    private static String cleanSummary(String s) {
        // Removes code-fence marks, then one leading heading word with an optional colon, at the
        // very start of the reply only.
        String t = s.replace("```", "");
        t = t.replaceAll("(?i)^(要点|摘要|总结|AI ?Summary)\\s*[:：]?\\s*", "").trim();
        return t;
    }

    /**
     * Example: "[0:00:01 - 0:00:02] ok. We meet at noon. Bring the file." loses its stamp and is
     * split after each end mark. "ok." is under 4 characters and is skipped, leaving two bullet
     * lines. At most four sentences are kept.
     */
    private static String fallbackSummary(String body) {
        String text = body == null ? "" : body;
        text = text.replaceAll("\\[\\d[^\\]]*\\]", "").trim();
        String[] sentences = text.split("(?<=[。！？.!?])");
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (String s : sentences) {
            String t = s.trim();
            if (t.length() < 4) continue;
            sb.append("- ").append(t).append("\n");
            if (++count >= 4) break;
        }
        return sb.toString().trim();
    }

    /**
     * Sends at most the first 3000 characters and strips quote characters from the reply. It
     * accepts a non-empty answer of up to 40 characters, and otherwise returns the body's first
     * line cut to 20 characters.
     */
    private String aiTitle(String body) {
        try {
            String system = "Give a short Chinese title (max 20 chars) for a personal-assistant daily transcript. Output only the title, no quotes or punctuation.";
            String src = body.length() > 3000 ? body.substring(0, 3000) : body;
            String json = "{\"model\":\"deepseek-chat\",\"messages\":[{\"role\":\"system\",\"content\":"
                + JSONString(system) + "},{\"role\":\"user\",\"content\":" + JSONString(src) + "}]}";
            URL u = new URL(prefGet("fs_ai_base_url", "https://api.voice-notes.example/ai") + "/v1/chat/completions");
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            conn.setRequestMethod("POST"); conn.setDoOutput(true);
            conn.setConnectTimeout(15000); conn.setReadTimeout(60000);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = conn.getOutputStream()) { os.write(json.getBytes("UTF-8")); }
            int code = conn.getResponseCode();
            if (code == 200) {
                String resp = new String(readAll(conn.getInputStream()), "UTF-8");
                org.json.JSONObject j = new org.json.JSONObject(resp);
                org.json.JSONArray choices = j.optJSONArray("choices");
                if (choices != null && choices.length() > 0) {
                    org.json.JSONObject msg = choices.optJSONObject(0).optJSONObject("message");
                    if (msg != null) {
                        String t = msg.optString("content", "").trim()
                            .replace("\"", "").replace("“", "").replace("”", "")
                            .replace("‘", "").replace("’", "").replace("'", "");
                        if (!t.isEmpty() && t.length() <= 40) return t;
                    }
                }
            }
            conn.disconnect();
        } catch (Throwable e) {
            Log.e("FentelixAsst", "aiTitle ERR: " + e.getClass().getSimpleName() + " " + e.getMessage());
        }
        // Unlike firstLine, this fallback keeps any leading "[start - end]" stamp.
        String fl = body.split("\n")[0].trim();
        return fl.length() > 20 ? fl.substring(0, 20) : fl;
    }

    /**
     * Returns the same 44-byte header layout as wavHeader followed by the PCM data in one new
     * array.
     */
    private static byte[] toWav(byte[] pcm) {
        byte[] h = new byte[44];
        wstr(h,0,"RIFF"); wint(h,4,pcm.length+36); wstr(h,8,"WAVE"); wstr(h,12,"fmt ");
        wint(h,16,16); wshort(h,20,1); wshort(h,22,1); wint(h,24,SR);
        wint(h,28,32000); wshort(h,32,2); wshort(h,34,16); wstr(h,36,"data"); wint(h,40,pcm.length);
        byte[] o = new byte[pcm.length+44];
        System.arraycopy(h,0,o,0,44); System.arraycopy(pcm,0,o,44,pcm.length);
        return o;
    }
    /**
     * wstr writes the low byte of each character, which is exact for the ASCII chunk tags; wint
     * and wshort write little-endian values of 4 and 2 bytes.
     */
    private static void wstr(byte[] b,int o,String s){for(int i=0;i<s.length();i++)b[o+i]=(byte)s.charAt(i);}
    private static void wint(byte[] b,int o,int v){b[o]=(byte)(v&0xFF);b[o+1]=(byte)((v>>>8)&0xFF);b[o+2]=(byte)((v>>>16)&0xFF);b[o+3]=(byte)((v>>>24)&0xFF);}
    private static void wshort(byte[] b,int o,int v){b[o]=(byte)(v&0xFF);b[o+1]=(byte)((v>>>8)&0xFF);}

    /**
     * Root mean square over the 16-bit samples. For example, four samples of 300, -300, 400 and
     * -400 give sqrt(125000), about 354, which is just above VAD_RMS.
     */
    private static float rms(byte[] buf, int n) {
        long sum=0; int cnt=n/2;
        for (int i=0;i+1<n;i+=2){short s=(short)((buf[i]&0xFF)|(buf[i+1]<<8));sum+=(long)s*s;}
        return cnt>0?(float)Math.sqrt((double)sum/cnt):0;
    }

    private static String JSONString(String s) {
        // Backslashes are escaped first, so the backslashes added for quotes, newlines and tabs
        // are not doubled.
        return "\"" + s.replace("\\","\\\\").replace("\"","\\\"").replace("\n","\\n").replace("\r","\\r").replace("\t","\\t") + "\"";
    }
    /**
     * Reads in 8 KB blocks until read returns 0 or -1.
     */
    private static byte[] readAll(InputStream is) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[8192]; int n;
        while ((n=is.read(b))>0) bo.write(b,0,n);
        return bo.toByteArray();
    }

    /**
     * First asks to exempt the app from battery optimization; if that activity cannot be started
     * it opens the app's details page. NEW_TASK is needed because the activity is started from a
     * service.
     */
    private void openGuide() {
        try {
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(i); return;
        } catch (Exception e1) {}
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(i);
        } catch (Exception e2) {}
    }

    /**
     * Reads from the "meeting_settings" preferences and returns the default on any exception.
     */
    private String prefGet(String k, String d) {
        try { return getSharedPreferences("meeting_settings", MODE_PRIVATE).getString(k, d); }
        catch (Exception e) { return d; }
    }
    private void prefSet(String k, String v) {
        // apply() saves asynchronously, so a read right after sees the new value in memory, but
        // the disk write may come later.
        try { getSharedPreferences("meeting_settings", MODE_PRIVATE).edit().putString(k, v).apply(); }
        catch (Exception e) { /* noop */ }
    }

    private void updNotif() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Reposting under the same id updates the existing notification in place.
            if (nm != null) nm.notify(NOTIF_ID, notif());
        } catch (Exception e) { /* noop */ }
    }

    private Notification notif() {
        // The status reads idle or "Stopped" when not running, "Paused" with the elapsed time when
        // paused, and otherwise the elapsed time with the dot frame.
        long elapsed = startedAt == 0 ? 0 : (System.currentTimeMillis() - startedAt);
        String es = clock(elapsed);
        String status;
        if (!running) {
            status = stopped ? ("Stopped " + es) : "Assistant idle";
        } else if (paused) {
            status = "Paused " + es + " · " + DOT_ANIM[0];
        } else {
            status = "⏱ " + es + "  recognizing " + DOT_ANIM[dotPhase % DOT_ANIM.length];
        }

        PendingIntent start = PendingIntent.getService(this, 1,
            new Intent(this, AssistantService.class).setAction(ACTION_START),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 2,
            new Intent(this, AssistantService.class).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pause = PendingIntent.getService(this, 5,
            new Intent(this, AssistantService.class).setAction(ACTION_PAUSE),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent guide = PendingIntent.getService(this, 3,
            new Intent(this, AssistantService.class).setAction(ACTION_GUIDE),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle("Fentelix Assistant")
            .setContentText(status)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true).setUsesChronometer(true).setChronometerCountDown(false)
            .setShowWhen(true)
            .setWhen(startedAt > 0 ? startedAt : System.currentTimeMillis());

        // view 动作：打开最近落盘的 md（按 lastMdName 定位）
        try {
            // Before any write has set lastMdName, it falls back to the round's first file name.
            String viewName = (lastMdName != null && !lastMdName.isEmpty()) ? lastMdName
                : ("assistant-" + safeName(sessionStamp) + ".md");
            Intent it = new Intent(this, MainActivity.class);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // FLAG_UPDATE_CURRENT on the PendingIntent below replaces these extras each time the
            // notification is rebuilt, so view always opens the latest file and text.
            it.putExtra("view_asst", viewName);
            it.putExtra("view_asst_text", lastText);
            b.addAction(android.R.drawable.ic_menu_view, "view",
                PendingIntent.getActivity(this, 7, it,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Throwable te) { Log.e("FentelixAsst", "view action: " + te.getMessage()); }

        // The first button reads Pause, Resume or Start. While running it sends PAUSE, which
        // toggles, and otherwise it sends START.
        b.addAction(android.R.drawable.ic_media_play,
                running && !paused ? "Pause" : (running ? "Resume" : "Start"),
                running ? pause : start)
         .addAction(android.R.drawable.ic_media_pause, "Stop", stop)
         .addAction(android.R.drawable.ic_menu_preferences, "Settings", guide);
        return b.build();
    }

    /**
     * Runs on every command. IMPORTANCE_LOW posts without sound, and creating a channel whose id
     * already exists does not make a duplicate.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Assistant",
                NotificationManager.IMPORTANCE_LOW);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }
}

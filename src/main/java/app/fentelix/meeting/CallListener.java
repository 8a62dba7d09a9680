/*
 * Captures 16 kHz mono microphone audio on a background thread in 50 ms frames and cuts it into
 * utterances with an RMS energy gate, reporting levels, utterances and barge-in events to a Sink.
 * start() spawns loop(), which creates the recorder with source fallback, attaches an echo
 * canceller when one is available, then reads frames until running goes false. setAiSpeaking()
 * switches the gate between two thresholds while recording continues. stop() releases the recorder
 * first so a blocked read returns, then waits briefly for the thread. rec, aec, running,
 * aiSpeaking and sink are shared between the caller's thread and the listening thread.
 */
package app.fentelix.meeting;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.util.Log;

import java.io.ByteArrayOutputStream;

/**
 * 通话对话监听器：麦克风连续采集 → 简易能量 VAD 切句 → 吐出完整话音段。
 *
 * <p>全双工打断（barge-in）：保持录音不停顿，仅靠 aiSpeaking 标志切两档 RMS 阈值——
 * 播 AI 语音时阈值 850（高，压扬声器回灌残响）才算用户开口打断；静默等用户时阈值 350。
 */
public class CallListener {

    /**
     * All three callbacks are invoked from inside loop() on the listening thread, so a slow
     * callback delays the next microphone read.
     */
    public interface Sink {
        /** 一整句话的 16kHz mono 浮点 PCM（-1..1），在监听线程回调。 */
        void onUtterance(float[] pcmFloat16k);
        /** 麦克风瞬时电平 0..1（用于主页圆波纹，>阈视为用户在说）。 */
        void onLevel(float level);
        /** 用户在 AI 说话时开口 → 真打断（barge-in），调用方应停 TTS。 */
        void onBargeIn();
    }

    private static final String TAG = "FentelixCall";
    private static final int SR = 16000;
    private static final int FRAME_MS = 50;
    private static final int FRAME_SAMPLES = SR * FRAME_MS / 1000;   // 800 samples
    private static final float VAD_RMS = 350f;        // 静默等用户时的说话阈值
    private static final float BARGE_RMS = 850f;      // AI 说话时→真打断的阈值(压扬声器回灌)
    /**
     * Compared against voiced time only, not the buffered trailing silence; emit() applies its own
     * 250 ms check on the total buffered length.
     */
    private static final int SPEECH_MIN_MS = 250;     // 短于此视为误触，丢弃
    private static final int SILENCE_END_MS = 700;    // 句尾静音多久判一句结束
    /**
     * Also compared against voiced time only, so 300 loud frames of 50 ms force an emit even when
     * short silent gaps lie between them.
     */
    private static final int MAX_UTT_MS = 15000;      // 单句最长强制切

    private final Context ctx;
    private volatile boolean running;
    private volatile boolean aiSpeaking;
    private boolean bargeFired;          // 本段 AI 说话期内已触发过一次打断(防重复)
    private Thread thread;
    private AudioRecord rec;
    private AcousticEchoCanceler aec;    // 系统回声消除
    private int usedSource = -1;         // 实际命中的音源(日志用)
    private Sink sink;

    /** AI 正在说话时把打断阈值拉高，避免把扬声器回灌当成用户打断。供 TTS 起播/停播处调。 */
    public void setAiSpeaking(boolean v) {
        aiSpeaking = v;
        bargeFired = false;   // 切段时复位打断防抖
        Log.i(TAG, "aiSpeaking=" + v + " (barge 阈值=" + (v ? BARGE_RMS : VAD_RMS) + ")");
    }
    /** 同上别名（一些调用点用 pause/resume 语义）。 */
    public void pause() { setAiSpeaking(true); }
    public void resume() { setAiSpeaking(false); }

    public CallListener(Context ctx) {
        this.ctx = ctx.getApplicationContext();
    }

    public boolean isRunning() { return running; }

    public void start(Sink sink) {
        // Calling start() while already running only swaps in the new sink; the thread, the
        // recorder and the current aiSpeaking state are kept.
        if (running) { this.sink = sink; return; }
        this.sink = sink;
        aiSpeaking = false;
        bargeFired = false;
        // Set before the thread starts so that loop()'s while condition is true on its first
        // check.
        running = true;
        thread = new Thread(this::loop, "fentelix-call-listen");
        thread.start();
        Log.i(TAG, "listener started");
    }

    public void stop() {
        running = false;
        aiSpeaking = false;
        // 先停止并释放录音，让阻塞中的 read 尽快返回，再等待监听线程退出。
        AudioRecord r = rec;
        rec = null;
        if (r != null) { try { r.stop(); r.release(); } catch (Throwable ignored) {} }
        releaseAec();
        Thread t = thread;
        thread = null;
        if (t != null) {
            // The join is bounded to 600 ms, so stop() can return while the loop is still
            // finishing; that loop then finds thread no longer pointing at it and leaves running
            // and the echo canceller alone.
            try { t.join(600); } catch (Throwable ignored) {}
        }
        Log.i(TAG, "listener stopped");
    }

    /** 释放回声消除（每次录音会话独立会话 id，必须随录音停一起释放）。幂等、永不抛。 */
    private void releaseAec() {
        if (aec != null) {
            try { aec.setEnabled(false); } catch (Throwable ignored) {}
            try { aec.release(); } catch (Throwable ignored) {}
            aec = null;
        }
    }

    /**
     * 创建 AudioRecord，按音源优先级回退：
     *  VOICE_COMMUNICATION(7) → VOICE_RECOGNITION(6) → MIC(1)。
     * 音源不被支持时逐级降级，保证不同机型都能录起来。逐个试 create + 立即释放试探失败项。
     */
    private AudioRecord createRec(int bufBytes) {
        int[] sources = new int[]{
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                MediaRecorder.AudioSource.MIC};
        for (int src : sources) {
            try {
                AudioRecord r = new AudioRecord(src, SR,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufBytes);
                if (r.getState() == AudioRecord.STATE_INITIALIZED) {
                    usedSource = src;
                    Log.i(TAG, "AudioRecord source=" + src
                            + (src == MediaRecorder.AudioSource.VOICE_COMMUNICATION ? " (VOICE_COMMUNICATION)"
                              : src == MediaRecorder.AudioSource.VOICE_RECOGNITION ? " (VOICE_RECOGNITION)" : " (MIC)"));
                    return r;
                }
                try { r.release(); } catch (Throwable ignored) {}
            } catch (Throwable t) {
                Log.w(TAG, "source " + src + " failed: " + t.getMessage());
            }
        }
        // Null means every source failed, and loop() then ends without recording.
        return null;
    }

    private void loop() {
        int minBuf = AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // The buffer holds at least four 50 ms frames, 800 samples × 2 bytes × 4 = 6400 bytes, or
        // the platform minimum if that is larger.
        AudioRecord r = createRec(Math.max(minBuf, FRAME_SAMPLES * 2 * 4));
        if (r == null) {
            // 没有可用的录音源：只记日志并结束监听。
            running = false;
            Log.e(TAG, "no usable AudioRecord");
            return;
        }
        // Published to the field so that stop() can stop and release the recorder from another
        // thread.
        rec = r;

        // 叠加系统回声消除：AudioRecord 的音频会话挂上 AcousticEchoCanceler，
        // 消除"扬声器回灌进麦"的成分。不可用则降级靠高打断阈值兜底。
        try {
            if (AcousticEchoCanceler.isAvailable()) {
                aec = AcousticEchoCanceler.create(r.getAudioSessionId());
                if (aec != null) {
                    aec.setEnabled(true);
                    Log.i(TAG, "AcousticEchoCanceler enabled=" + aec.getEnabled());
                } else {
                    Log.w(TAG, "AcousticEchoCanceler.create 返回 null");
                }
            } else {
                Log.w(TAG, "本机不支持 AcousticEchoCanceler，打断阈值需调高");
            }
        } catch (Throwable t) {
            Log.w(TAG, "AEC 初始化失败: " + t.getMessage());
        }

        // If recording cannot start, the recorder and the echo canceller are released here,
        // because the normal cleanup at the end of the loop is never reached.
        try { r.startRecording(); }
        catch (Throwable t) {
            Log.e(TAG, "startRecording failed: " + t.getMessage());
            running = false;
            try { r.release(); } catch (Throwable ignored) {}
            releaseAec();
            return;
        }

        // buf is reused for every read; writeShorts copies its first n samples into uttBuf before
        // the next read overwrites them.
        short[] buf = new short[FRAME_SAMPLES];
        ByteArrayOutputStream uttBuf = new ByteArrayOutputStream();
        boolean inSpeech = false;
        int speechMs = 0;
        int silenceMs = 0;
        while (running) {
            int n;
            // A read that throws ends the loop. A zero or negative count is skipped and the read
            // is tried again.
            try { n = r.read(buf, 0, buf.length); } catch (Throwable t) { break; }
            if (n <= 0) continue;
            float rms = rms(buf, n);
            // level callback for UI
            Sink s = sink;
            // The level is the RMS divided by 3000 and capped at 1: RMS 1500 reports 0.5, and RMS
            // 4500 reports 1.
            if (s != null) s.onLevel(Math.min(1f, rms / 3000f));

            // Example: while the AI is speaking, a frame with RMS 600 is below the gate and counts
            // as silence; with the AI silent, the same frame counts as speech.
            float gate = aiSpeaking ? BARGE_RMS : VAD_RMS;   // AI 说话时抬高门槛防扬声器回灌误触
            if (rms > gate) {
                // 打断：AI 正在说话时检测到用户开口 → 只触发一次 barge-in
                if (aiSpeaking && !bargeFired) {
                    bargeFired = true;
                    aiSpeaking = false;   // 交给 host 停 TTS
                    Log.i(TAG, "barge-in rms=" + (int) rms);
                    if (s != null) s.onBargeIn();
                }
                if (!inSpeech) inSpeech = true;
                speechMs += FRAME_MS;
                silenceMs = 0;
                writeShorts(uttBuf, buf, n);
                // Forced split: the buffered audio is emitted once 15 s of voiced frames have
                // accumulated, and speechMs restarts from zero.
                if (speechMs >= MAX_UTT_MS) { emit(uttBuf, s); inSpeech = false; speechMs = 0; }
            } else if (inSpeech) {
                // Silent frames inside an utterance are still buffered, so an emitted utterance
                // ends with up to 700 ms of trailing silence.
                silenceMs += FRAME_MS;
                writeShorts(uttBuf, buf, n);
                if (silenceMs >= SILENCE_END_MS) {
                    // A burst with less than 250 ms of voiced frames is discarded. For example, 4
                    // loud frames (200 ms) followed by 14 quiet ones clear the buffer without any
                    // callback.
                    if (speechMs >= SPEECH_MIN_MS) emit(uttBuf, s);
                    else uttBuf.reset();
                    inSpeech = false; speechMs = 0; silenceMs = 0;
                }
            }
        }
        // The loop's own recorder is always stopped and released here, and any error from doing so
        // is ignored.
        try { r.stop(); } catch (Throwable ignored) {}
        try { r.release(); } catch (Throwable ignored) {}
        // stop() may already have taken and released this recorder, so rec is cleared only if it
        // still points here. A loop that a newer start() has replaced leaves that session's echo
        // canceller and running flag alone.
        if (rec == r) rec = null;
        if (thread == Thread.currentThread()) { releaseAec(); running = false; }
        Log.i(TAG, "listener loop exit");
    }

    private void emit(ByteArrayOutputStream uttBuf, Sink s) {
        byte[] pcm = uttBuf.toByteArray();
        uttBuf.reset();
        // SR / 2 is 8000 bytes, which is 4000 16-bit samples or 250 ms, and this count includes
        // the buffered trailing silence.
        if (pcm.length < SR / 2) return;  // <250ms
        float[] fp = new float[pcm.length / 2];
        for (int i = 0; i < fp.length; i++) {
            // Each sample is rebuilt from the low byte then the high byte that writeShorts wrote.
            // The short cast keeps the sign, so bytes 0x00, 0x80 give -32768 and -1.0f.
            short v = (short) ((pcm[i * 2] & 0xFF) | (pcm[i * 2 + 1] << 8));
            fp[i] = v / 32768f;
        }
        Log.i(TAG, "utterance samples=" + fp.length);
        if (s != null) s.onUtterance(fp);
    }

    private static void writeShorts(ByteArrayOutputStream out, short[] buf, int n) {
        try {
            for (int i = 0; i < n; i++) {
                out.write(buf[i] & 0xFF);
                out.write((buf[i] >> 8) & 0xFF);
            }
        } catch (Throwable ignored) {}
    }

    private static float rms(short[] buf, int n) {
        double sum = 0;
        for (int i = 0; i < n; i++) { double s = buf[i]; sum += s * s; }
        // Example: samples 300 and -400 give sqrt((90000 + 160000) / 2) ≈ 353.6, which is just
        // above VAD_RMS. Math.max keeps a zero count from dividing by zero.
        return (float) Math.sqrt(sum / Math.max(1, n));
    }
}
